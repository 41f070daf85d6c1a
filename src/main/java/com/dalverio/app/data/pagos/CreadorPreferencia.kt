package com.dalverio.app.data.pagos

/** Crea la preferencia de pago de un plan ([ClienteCrearPreferencia] en producción). */
interface CreadorPreferencia {
    suspend fun crearPreferencia(plan: PlanMembresia): ResultadoPreferencia
}
