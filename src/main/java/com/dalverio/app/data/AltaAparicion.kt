/*
 * Bundles a state and data map with optional reason, Firebase timestamp version and promotion id.
 */
package com.dalverio.app.data

import com.google.firebase.Timestamp

data class AltaAparicion(
    val estado: EstadoAparicion,
    val datos: Map<String, Any?>,
    val motivo: String = "",
    val version: Timestamp? = null,
    val promocionId: String? = null
)
