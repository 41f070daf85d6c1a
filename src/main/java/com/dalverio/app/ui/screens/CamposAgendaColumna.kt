/*
 * Renders the place and note inputs as two outlined text fields in a padded column, and each
 * keystroke is written straight back into the caller's MutableState. Both fields are disabled
 * while guardando is true. Each field is marked as an error once its text passes its limit: 200
 * characters for the place and 300 for the note. LugarAyudaTexto and NotaAyudaTexto supply the
 * supporting text below each field. Because it is an extension on AnimatedVisibilityScope, it can
 * only be called from inside an AnimatedVisibility content block.
 */
package com.dalverio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalverio.app.R

/** Campos de lugar y nota, mostrados dentro de la sección animada. */
@Composable
internal fun AnimatedVisibilityScope.CamposAgendaColumna(
    lugar: MutableState<String>,
    nota: MutableState<String>,
    guardando: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Input is not truncated here. Text longer than 200 characters stays in lugar and is only
        // flagged through isError. From 180 characters on, the supporting text becomes a counter.
        OutlinedTextField(
            value = lugar.value,
            onValueChange = { lugar.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !guardando.value,
            label = { Text(stringResource(R.string.cal_lugar)) },
            supportingText = {
                LugarAyudaTexto(lugar)
            },
            isError = lugar.value.length > 200,
            shape = RoundedCornerShape(14.dp)
        )
        // The note follows the same rule with a 300-character limit and a counter from 280.
        // maxLines = 3 caps the visible height, not the length of the text.
        OutlinedTextField(
            value = nota.value,
            onValueChange = { nota.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !guardando.value,
            label = { Text(stringResource(R.string.cal_nota)) },
            supportingText = {
                NotaAyudaTexto(nota)
            },
            isError = nota.value.length > 300,
            maxLines = 3,
            shape = RoundedCornerShape(14.dp)
        )
    }
}
