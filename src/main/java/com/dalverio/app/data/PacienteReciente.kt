/*
 * Pairs a conversation with a display name and last-activity milliseconds.
 */
package com.dalverio.app.data

data class PacienteReciente(
    val conversacion: Conversacion,
    val nombre: String,
    val ultimaActividadMs: Long,
) {
    val pacienteUid: String get() = conversacion.pacienteUid
}
