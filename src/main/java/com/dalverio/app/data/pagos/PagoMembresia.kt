package com.dalverio.app.data.pagos

import java.util.Date

/**
 * Un intento de pago de membresía.
 *
 * `estado` APROBADO no basta para considerar cubierto el periodo: `aplicado` indica si el
 * acceso ya quedó aplicado. Por eso "¿cubre el periodo?" es
 * `estado == EstadoPago.APROBADO && aplicado`.
 */
data class PagoMembresia(
    val id: String,
    val doctorId: String,
    val planId: String,
    val monto: Double,
    val moneda: String = "MXN",
    val ivaIncluido: Boolean = true,
    val estado: EstadoPago,         // APROBADO aún no "cubierto" si !aplicado (ver enRevision)
    val mpPaymentId: String,
    val preferenciaId: String = "",
    val mpEstado: String = "",
    val mpDetalle: String = "",
    val metodo: String = "",
    val creado: Date? = null,
    val actualizado: Date? = null,
    val aprobadoEn: Date? = null,
    val mpActualizadoEn: Date? = null,
    val periodoDesde: Date? = null,
    val periodoHasta: Date? = null,
    val aplicado: Boolean = false,
    val reembolsadoEn: Date? = null,
    val modo: ModoPago? = null,
    val doctorNombre: String = "",
) {
    /**
     * Recomputed from planId on every read.
     */
    val plan: PlanMembresia? get() = PlanMembresia.desdeId(planId)

    /** Pago aprobado Y con su acceso aplicado: es el que cubre el periodo de membresía. */
    val cubre: Boolean get() = estado == EstadoPago.APROBADO && aplicado

    /** Aprobado pero el acceso aún no está aplicado. */
    val enRevision: Boolean get() = estado == EstadoPago.APROBADO && !aplicado

    companion object {
        /**
         * Construye desde el map crudo; null si faltan campos obligatorios
         * (doctorId/plan). `monto` numérico (default 0); `aplicado` bool (default false);
         * `mpPaymentId` cae al doc id si no viene.
         */
        fun desdeMapa(id: String, datos: Map<String, Any?>): PagoMembresia? {
            // A value that is present but not a String counts as missing. After that, blank or
            // whitespace-only ids make the whole record null instead of a partial payment.
            val doctorId = datos["doctorId"] as? String ?: ""
            val planId = datos["plan"] as? String ?: ""
            if (doctorId.isBlank() || planId.isBlank()) return null

            // monto accepts any Number, so 499 becomes 499.0, and anything else becomes 0.0. When
            // aplicado is absent, it defaults to false, so an approved payment without the flag
            // reads as enRevision, not cubre.
            return PagoMembresia(
                id = id,
                doctorId = doctorId,
                planId = planId,
                monto = (datos["monto"] as? Number)?.toDouble() ?: 0.0,
                moneda = texto(datos, "moneda").ifBlank { "MXN" },
                ivaIncluido = datos["ivaIncluido"] as? Boolean ?: true,
                estado = EstadoPago.desdeValor(datos["estado"] as? String),
                mpPaymentId = texto(datos, "mpPaymentId").ifBlank { id },
                preferenciaId = texto(datos, "preferenciaId"),
                mpEstado = texto(datos, "mpEstado"),
                mpDetalle = texto(datos, "mpDetalle"),
                metodo = texto(datos, "metodo"),
                creado = fecha(datos, "creado"),
                actualizado = fecha(datos, "actualizado"),
                aprobadoEn = fecha(datos, "aprobadoEn"),
                mpActualizadoEn = fecha(datos, "mpActualizadoEn"),
                periodoDesde = fecha(datos, "periodoDesde"),
                periodoHasta = fecha(datos, "periodoHasta"),
                aplicado = datos["aplicado"] as? Boolean ?: false,
                reembolsadoEn = fecha(datos, "reembolsadoEn"),
                modo = ModoPago.desdeValor(datos["modo"] as? String),
                doctorNombre = texto(datos, "doctorNombre"),
            )
        }

        /**
         * A missing or non-String value becomes "" instead of null, so callers can fall back with
         * ifBlank.
         */
        private fun texto(datos: Map<String, Any?>, clave: String): String =
            (datos[clave] as? String).orEmpty()

        /**
         * Only a value that is already a java.util.Date is kept. A missing key, or a value of any
         * other type, gives null.
         */
        private fun fecha(datos: Map<String, Any?>, clave: String): Date? =
            (datos[clave] as? Date)
    }
}
