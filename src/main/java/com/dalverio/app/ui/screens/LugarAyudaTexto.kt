/*
 * Picks the place field's supporting text. At 180 characters or more it shows the limit message
 * formatted with the current length and 200, so 185 characters gives 185 and 200. Below 180 it
 * shows the plain hint.
 */
package com.dalverio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R

@Composable
internal fun LugarAyudaTexto(lugar: MutableState<String>) {
    Text(
        if (lugar.value.length >= 180) stringResource(
            R.string.aud_limite_texto,
            lugar.value.length,
            200
        ) else stringResource(R.string.cal_lugar_ayuda)
    )
}
