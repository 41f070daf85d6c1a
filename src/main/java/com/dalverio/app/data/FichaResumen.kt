package com.dalverio.app.data

import com.dalverio.app.model.HorarioBloque

/** Resumen de la ficha del consultorio. */
data class FichaResumen(
    val nombre: String,
    val especialidad: String,
    val publicado: Boolean,
    val pausado: Boolean,
    // Estado de REVISIÓN de la ficha; "rechazado" marca que requiere correcciones.
    val estadoPerfil: String,
    // Pausa con caducidad: si no es null y ya pasó, la pausa deja de contar.
    val pausaHasta: Long? = null,
    // Horario de consulta.
    val horario: List<HorarioBloque> = emptyList()
) {
    /**
     * Verdadero solo cuando la pausa existe y NO ha caducado.
     * Con [pausaHasta] en null la pausa es indefinida.
     */
    fun pausaActiva(ahora: Long = System.currentTimeMillis()): Boolean =
        pausado && (pausaHasta == null || pausaHasta > ahora)

    /** Estado operativo derivado sin inventar un campo nuevo de escritura. */
    fun estado(ahora: Long = System.currentTimeMillis()): EstadoFicha = when {
        // Order matters: an active pause beats publicado, and publicado beats "rechazado". A pause
        // whose pausaHasta has passed falls through, so a published ficha shows PUBLICADA.
        pausaActiva(ahora) -> EstadoFicha.PAUSADA
        publicado -> EstadoFicha.PUBLICADA
        estadoPerfil == "rechazado" -> EstadoFicha.REQUIERE_CORRECCIONES
        else -> EstadoFicha.EN_REVISION
    }
}
