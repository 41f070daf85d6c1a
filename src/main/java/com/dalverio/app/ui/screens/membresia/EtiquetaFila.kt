package com.dalverio.app.ui.screens.membresia

/** Etiquetas de las filas de suscripción. */
enum class EtiquetaFila {
    /**
     * Renaming an entry changes its name() string and valueOf lookups.
     */
    CUBRE_HASTA,
    ULTIMO_PAGO,
    PAGO_INICIADO,
    ULTIMO_INTENTO,
}
