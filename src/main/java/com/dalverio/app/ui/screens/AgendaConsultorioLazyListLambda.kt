package com.dalverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.dalverio.app.data.Cita
import com.dalverio.app.data.ConsultorioLogica

// LazyListScope content of the agenda list; builds the items through buildAgendaLazyList.
class AgendaConsultorioLazyListLambda(
    private val cargando: Boolean,
    private val hayCitas: Boolean,
    private val citas: List<Cita>,
    private val porAprobar: Int,
    private val filtroEstado: MutableState<ConsultorioLogica.EstadoCitaVisible?>,
    private val filtro: MutableState<ConsultorioLogica.FiltroDia>,
    private val fechaFiltro: MutableState<Long?>,
    private val ocupadas: MutableState<Set<String>>,
    private val rango: Pair<Long, Long>?,
    private val onIrChat: (Cita) -> Unit,
    private val citaSeleccionada: MutableState<Cita?>,
    private val mostrarDialogo: MutableState<Boolean>,
    private val guardando: MutableState<Boolean>,
    private val error: MutableState<String?>
) : Function1<LazyListScope, Unit> {
    /**
     * The plain values (cargando, hayCitas, citas, porAprobar, rango) are fixed when this object
     * is built. The MutableState holders are passed on as they are, so the list reads and writes
     * the shared state.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional and several share a type (mostrarDialogo and guardando are both
        // MutableState<Boolean>), so a swap would still compile; keep this order matched to
        // buildAgendaLazyList.
        buildAgendaLazyList(
            cargando,
            hayCitas,
            citas,
            porAprobar,
            filtroEstado,
            filtro,
            fechaFiltro,
            ocupadas,
            rango,
            onIrChat,
            citaSeleccionada,
            mostrarDialogo,
            guardando,
            error,
            scope
        )
    }
}
