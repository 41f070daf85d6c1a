package com.dalverio.app.ui.screens.membresia

/** Qué tipo de chip de estado pintar. */
enum class ChipMembresia {
    /**
     * A plain enum with no fields, so dates or amounts must be passed separately.
     */
    ACTIVA, VENCE, PAGO_PENDIENTE, FUNDADOR_GRATIS, SIN_PAGO
}
