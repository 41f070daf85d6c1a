package com.dalverio.app.ui.screens.membresia

/** Estado de la apertura del link de pago. */
sealed interface EstadoPagar {
    /** Nada en curso. */
    data object Inactivo : EstadoPagar

    /** Creando el link de pago. */
    data object Cargando : EstadoPagar

    /** Link de pago listo. */
    data class Listo(val url: String) : EstadoPagar

    /** No se pudo crear el link; lleva el motivo. */
    data class Fallo(val mensaje: MensajePago) : EstadoPagar
}
