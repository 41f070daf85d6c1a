/*
 * Draws the header of one day group in the agenda list from the start time of its first
 * appointment, with 8 dp of padding above.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalverio.app.data.Cita
import com.dalverio.app.ui.components.EtiquetaSeccion

// Day header item shown above the appointments of one day.
class AgendaConsultorioEtiquetaDia(
    private val delDia: List<Cita>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // delDia must not be empty, since first() throws on an empty list.
        val fechaGrupo = formato("EEEE d").format(delDia.first().inicio)
        EtiquetaSeccion(
            fechaGrupo,
            Modifier.padding(top = 8.dp)
        )
    }
}
