package com.dalverio.app.ui.screens.membresia

/** Qué tipo de anuncio va en el banner. */
enum class BannerMembresia {
    /**
     * A plain enum with no fields, so any banner text or data travels separately.
     */
    PENDIENTE, PAGO_DOBLE, REVISION, RECHAZO, VENCE_PRONTO
}
