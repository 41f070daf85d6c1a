/*
 * Shows a language option's label, in semibold when its code matches the current one.
 */
package com.dalverio.app.ui.components

import androidx.annotation.StringRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Composable
fun TextoIdioma(@StringRes nombre: Int, codigo: String, actual: String) {
    // The codes are compared as exact strings, so a difference in case leaves the weight normal.
    Text(stringResource(nombre), fontWeight = if (codigo == actual) FontWeight.SemiBold else FontWeight.Normal)
}
