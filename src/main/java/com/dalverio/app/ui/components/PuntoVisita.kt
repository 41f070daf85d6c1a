package com.dalverio.app.ui.components

/**
 * Lugar de la visita elegido en [SelectorUbicacionVisita]: coordenadas, calle, colonia,
 * la dirección armada y si el PIN ya se marcó.
 */
data class PuntoVisita(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val calle: String = "",
    val colonia: String = "",
    val direccion: String = "",
    val pin: Boolean = false,
)
