package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.EstadoPago

/**
 * Plano del comprobante de un pago, ya construido para la vista. La vista solo
 * lo recorre; nada aquí se calcula al renderizarla.
 */
data class ComprobanteUi(
    val estado: EstadoPago,
    val monto: String,
    val filas: List<FilaComprobante>,
    val nombreArchivo: String,
)
