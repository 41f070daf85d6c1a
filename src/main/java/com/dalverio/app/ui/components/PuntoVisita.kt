package com.dalverio.app.ui.components

/** Punto de la visita marcado en el mapa: coordenadas, calle, colonia, dirección y si hay PIN. */
data class PuntoVisita(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val calle: String = "",
    val colonia: String = "",
    val direccion: String = "",
    val pin: Boolean = false,
)
