@file:JvmName("PagosMembresiaRepositoryKt")

package com.dalverio.app.data.pagos

/**
 * Ordena un historial de pagos de lo más reciente a lo más viejo, con desempate por `id`.
 *
 * Mayor `creado` va primero; con fecha igual empata por `id` ascendente; un pago sin fecha
 * (`creado == null`) cae después de todos los fechados, entre sí por `id`.
 */
fun ordenarPagosRecientesPrimero(pagos: List<PagoMembresia>): List<PagoMembresia> {
    // Kotlin ranks null below any date, so reversing the order puts undated payments last.
    return pagos.sortedWith(
        compareByDescending<PagoMembresia> { it.creado }
            .thenBy { it.id },
    )
}
