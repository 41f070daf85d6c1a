package com.dalverio.app.data

/** Datos de un listener en vivo, con su estado de carga y de error. */
data class ListaEnVivo<T>(
    val datos: List<T> = emptyList(),
    val cargando: Boolean = true,
    val error: Boolean = false
)
