/*
 * Builds the top item of the agenda list: a zone row with a button that jumps to today, then a row
 * of status filters whose pending option shows the porAprobar count. Both controls only write into
 * the MutableState objects passed in, so whoever owns those states sees the change and recomposes;
 * the class holds no state of its own.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.ui.components.FilaFiltros
import com.dalverio.app.ui.theme.textoSuave

// Header item of the agenda list: zone row with a "today" button and the status filters.
class AgendaConsultorioFiltrosItem(
    private val porAprobar: Int,
    private val filtroEstado: MutableState<ConsultorioLogica.EstadoCitaVisible?>,
    private val filtro: MutableState<ConsultorioLogica.FiltroDia>,
    private val fechaFiltro: MutableState<Long?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Read once here so the count suffix below can be joined onto it as a plain string.
        val porAprobarLabel = stringResource(R.string.cal_filtro_por_aprobar)
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 lets the label take all free width, pushing the today button to the end
                // of the row.
                Text(
                    text = stringResource(R.string.cal_zona),
                    modifier = Modifier.weight(1F),
                    color = textoSuave,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Resets both the day filter and any picked date in one click, so the two states
                // agree on today.
                TextButton(
                    onClick = {
                        filtro.value = ConsultorioLogica.FiltroDia.HOY
                        fechaFiltro.value = null
                    },
                    content = { Text(stringResource(R.string.cal_hoy)) }
                )
            }
            // The null key is the option with no status filter. The count is added only when
            // positive: porAprobar = 3 gives the label, a middle dot and 3, while 0 shows the bare
            // label.
            val opcionesEstado = listOf(
                null to stringResource(R.string.cal_filtro_todas),
                ConsultorioLogica.EstadoCitaVisible.POR_APROBAR to
                        (if (porAprobar > 0) "$porAprobarLabel \u00b7 $porAprobar" else porAprobarLabel),
                ConsultorioLogica.EstadoCitaVisible.AGENDADA to stringResource(R.string.cal_filtro_agendadas)
            )
            FilaFiltros(opcionesEstado, filtroEstado.value) { selected ->
                filtroEstado.value = selected
            }
        }
    }
}
