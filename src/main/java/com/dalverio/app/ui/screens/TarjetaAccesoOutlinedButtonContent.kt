/*
 * Renders a row's button content, putting a small progress indicator before the label while a
 * boolean state is true.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalverio.app.R

@Composable
private fun RowScope.TarjetaAccesoOutlinedButtonContent(
    completandoEnlaceState: MutableState<Boolean>
) {
    // Reading the state value here makes the content recompose when the flag changes, showing or
    // hiding the indicator.
    if (completandoEnlaceState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
        // The 8 dp gap is added only together with the indicator, so the label has no leading
        // space when the flag is false.
        Spacer(Modifier.width(8.dp))
    }
    Text(stringResource(R.string.acceso_entrar_con_enlace))
}
