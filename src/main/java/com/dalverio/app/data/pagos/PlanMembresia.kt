package com.dalverio.app.data.pagos

enum class PlanMembresia(
    val id: String,
    /** Si el plan se compra con Mercado Pago; solo mensual y anual. */
    val seCompraConMercadoPago: Boolean,
) {
    MENSUAL(id = "mensual", seCompraConMercadoPago = true),
    ANUAL(id = "anual", seCompraConMercadoPago = true),
    FUNDADOR(id = "fundador", seCompraConMercadoPago = false),
    ;

    companion object {
        /**
         * The match is exact and case-sensitive. Unknown ids return null.
         */
        fun desdeId(id: String?): PlanMembresia? = entries.firstOrNull { it.id == id }
    }
}
