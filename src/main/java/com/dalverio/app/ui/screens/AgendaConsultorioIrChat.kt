package com.dalverio.app.ui.screens

import com.dalverio.app.data.Cita

// Opens the chat of one appointment.
class AgendaConsultorioIrChat(
    private val onIrChat: (Cita) -> Unit,
    private val cita: Cita
) : Function0<kotlin.Unit> {
    /**
     * Always opens the appointment given at construction.
     */
    override fun invoke() {
        onIrChat(cita)
    }
}
