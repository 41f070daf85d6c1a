package com.dalverio.app.ui.screens.membresia

/** Lo que pide pintar el botón principal del estado actual. */
data class BotonMembresia(
    val accion: AccionMembresia, val primario: Boolean,
    val habilitado: Boolean = true
)
