package com.dalverio.app.ui.screens.membresia

/** Nota bajo los botones de pago. */
enum class NotaBoton {
    /**
     * Used only when the next-month button is disabled without a review block.
     */
    SIGUIENTE_DESDE,
    /**
     * Used only while a payment is pending and bloqueaPago holds.
     */
    NO_PAGUES_OTRA_VEZ,
}
