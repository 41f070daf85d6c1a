package com.dalverio.app.model

/**
 * Un bloque del horario semanal: uno o varios días de la semana con su rango
 * horario, y una pausa opcional.
 *
 * [dias] usa números de 0 a 6.
 */
data class HorarioBloque(
    val dias: List<Int>,
    val desde: String,
    val hasta: String,
    val pausaDesde: String? = null,
    val pausaHasta: String? = null,
)
