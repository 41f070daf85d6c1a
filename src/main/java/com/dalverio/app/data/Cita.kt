package com.dalverio.app.data

import java.util.Date

/**
 * Una cita entre el paciente y un doctor. `fin` es el instante en que termina
 * (inicio más duración).
 */
data class Cita(
    val id: String,
    val doctorId: String,
    val doctorNombre: String,
    val conversacionId: String,
    val inicio: Date,
    val duracionMin: Int,
    val modalidad: String,
    val lugarTexto: String,
    val notaPaciente: String,
    val estado: String,
    // Nombre del paciente; vacío si la cita no lo trae.
    val pacienteNombre: String = "",
    // Para quién es la consulta; null cuando el paciente agenda para sí mismo.
    val consultaPara: ConsultaPara? = null,
) {
    /**
     * The L makes the product a Long, so large durations cannot overflow Int; for example, 45
     * minutes adds 2_700_000 ms to inicio.
     */
    val fin: Date get() = Date(inicio.time + duracionMin * 60_000L)

    /** true si el estado de la cita es "agendada". */
    val agendada: Boolean get() = estado == "agendada"
}
