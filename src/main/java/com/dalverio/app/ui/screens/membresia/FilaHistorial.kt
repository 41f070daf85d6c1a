package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.EstadoPago
import com.dalverio.app.data.pagos.PlanMembresia

/** Fila del historial de pagos, con monto y fecha ya como texto. */
data class FilaHistorial(
    val id: String,
    val plan: PlanMembresia?,
    val monto: String,
    val fecha: String,
    val estado: EstadoPago,
    val comprobante: Boolean,
    val enRevision: Boolean = false,
)
