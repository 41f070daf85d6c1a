/*
 * Holds one chat between a doctor and a patient, including the last message's author and id and
 * when the doctor last viewed it. It derives the chat state by passing these to
 * ConsultorioLogica.estadoChat, with dates as epoch milliseconds or null.
 */
package com.dalverio.app.data

import java.util.Date

data class Conversacion(
    val id: String,
    val doctorId: String,
    val pacienteUid: String,
    val doctorNombre: String,
    val pacienteNombre: String,
    val ultimoTexto: String,
    val actualizado: Date?,
    val consultaPara: ConsultaPara? = null,
    val ultimoAutorUid: String = "",
    val ultimoMensajeId: String = "",
    val vistoMedico: Date? = null
) {
    /** Estado del chat calculado a partir de la conversación y de sus mensajes. */
    fun estado(mensajes: List<MensajeChat> = emptyList()): ConsultorioLogica.EstadoChat =
        ConsultorioLogica.estadoChat(
            ultimoMensajeId,
            ultimoAutorUid,
            pacienteUid,
            actualizado?.time,
            vistoMedico?.time,
            mensajes.map { it.autorUid to it.creado?.time }
        )
}
