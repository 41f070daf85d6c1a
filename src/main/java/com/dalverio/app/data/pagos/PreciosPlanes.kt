package com.dalverio.app.data.pagos

import kotlin.ranges.coerceAtLeast

data class PreciosPlanes(
    val mensual: Double,
    val anual: Double,
) {
    /** Ahorro del anual contra doce meses del mensual; acotado a 0. */
    val ahorroAnual: Double
        get() = (mensual * 12.0 - anual).coerceAtLeast(0.0)

    /**
     * Any plan other than ANUAL, including FUNDADOR, is priced at the monthly rate.
     */
    fun de(plan: PlanMembresia): Double =
        if (plan == PlanMembresia.ANUAL) anual else mensual

    /**
     * With these prices the annual saving is 500 × 12 − 5000 = 1000.
     */
    companion object {
        /** Precios de respaldo. */
        val RESPALDO = PreciosPlanes(mensual = 500.0, anual = 5_000.0)
    }
}
