package com.dalverio.app.data.pagos

import java.util.Date

/**
 * Lo que la pantalla de estado de la membresía lee.
 */
data class ResumenMembresia(
    val estado: EstadoMembresia,
    val base: EstadoMembresia,
    val rechazo: PagoMembresia?,
    val planId: String?,
    val cubiertoHasta: Date?,
    val diasParaVencer: Int?,
    val ultimoPagoAprobado: PagoMembresia?,
    val ultimoIntento: PagoMembresia?,
    val pendienteDesde: Date?,
    val bloqueaPago: Boolean,
    val avisoPagoDoble: Boolean,
    val puedePagar: Boolean,
    // Campos de revisión.
    val pagoEnRevision: PagoMembresia? = null,
    val bloqueaPorRevision: Boolean = false,
    val avisoRevision: Boolean = false,
    val soloMarcaLocal: Boolean = false
)
