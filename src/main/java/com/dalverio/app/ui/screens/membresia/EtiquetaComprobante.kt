package com.dalverio.app.ui.screens.membresia

/** Etiquetas de las filas del comprobante. */
enum class EtiquetaComprobante {
    /**
     * Reordering these entries changes their ordinals and any ordinal-based ordering.
     */
    MEDICO,
    PLAN,
    PERIODO,
    FECHA_PAGO,
    OPERACION,
}
