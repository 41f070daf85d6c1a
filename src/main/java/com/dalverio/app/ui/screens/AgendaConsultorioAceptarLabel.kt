package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R
import com.dalverio.app.data.Cita

// RowScope content of the accept button of one appointment; shows "saving" while it is busy.
class AgendaConsultorioAceptarLabel(
    private val cita: Cita,
    private val ocupadas: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading ocupadas.value here makes the label recompose when a new set is assigned. Only
        // this appointment's id switches it to the saving text.
        Text(
            text = stringResource(
                if (ocupadas.value.contains(cita.id)) R.string.cal_guardando else R.string.cal_aceptar
            )
        )
    }
}
