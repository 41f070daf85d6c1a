/*
 * Immutable value holding a suggestion's etiqueta, calle, colonia and lat/lng coordinates.
 */
package com.dalverio.app.ui.components

data class SugerenciaLugar(
    val etiqueta: String,
    val calle: String,
    val colonia: String,
    val lat: Double,
    val lng: Double
)
