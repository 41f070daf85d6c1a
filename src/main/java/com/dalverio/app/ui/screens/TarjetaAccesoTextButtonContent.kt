/*
 * Renders a text label in the textoSuave colour at 13 sp, choosing between two string resources
 * from a boolean state.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.dalverio.app.R
import com.dalverio.app.ui.theme.textoSuave

@Composable
private fun RowScope.TarjetaAccesoTextButtonContent(
    mostrarPegarEnlaceState: MutableState<Boolean>
) {
    // The state is read inside the resource choice, so flipping it recomposes and swaps the label:
    // true shows acceso_ocultar_enlace and false shows acceso_pegar_enlace.
    Text(
        stringResource(
            if (mostrarPegarEnlaceState.value) {
                R.string.acceso_ocultar_enlace
            } else {
                R.string.acceso_pegar_enlace
            }
        ),
        color = textoSuave,
        fontSize = 13.sp
    )
}
