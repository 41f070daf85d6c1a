package com.dalverio.app.data

import com.google.firebase.Timestamp

/** Fin de la pausa en milisegundos, o null si no hay pausaHasta. */
fun finPausa(datos: Map<String, Any?>?): Long? = (datos?.get("pausaHasta") as? Timestamp)?.toDate()?.time

/** Pausa activa = pausadoPorMedico && (sin pausaHasta || pausaHasta futura). */
fun pausaActiva(datos: Map<String, Any?>?, ahora: Long = System.currentTimeMillis()): Boolean {
    if (datos?.get("pausadoPorMedico") != true) return false
    val hasta = finPausa(datos)
    // The comparison is strict: with pausaHasta equal to ahora, the pause has already ended.
    return hasta == null || hasta > ahora
}
