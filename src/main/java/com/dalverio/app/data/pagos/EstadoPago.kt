package com.dalverio.app.data.pagos

/**
 * Estado normalizado de un pago. [Companion.desdeValor] devuelve [DESCONOCIDO] para un valor
 * ausente o desconocido.
 */
enum class EstadoPago(val valor: String) {
    APROBADO("aprobado"),
    PENDIENTE("pendiente"),
    RECHAZADO("rechazado"),
    CANCELADO("cancelado"),
    REEMBOLSADO("reembolsado"),
    DESCONOCIDO("desconocido");

    companion object {
        fun desdeValor(valor: String?): EstadoPago = entries.firstOrNull { it.valor == valor } ?: DESCONOCIDO
    }
}
