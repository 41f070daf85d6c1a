/*
 * Note counterpart with threshold 280 and limit 300. With 279 characters it shows the hint, and
 * with 280 it shows the message formatted with 280 and 300.
 */
package com.dalverio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R

@Composable
internal fun NotaAyudaTexto(nota: MutableState<String>) {
    Text(
        if (nota.value.length >= 280) stringResource(
            R.string.aud_limite_texto,
            nota.value.length,
            300
        ) else stringResource(R.string.cal_nota_ayuda)
    )
}
