/*
 * Defines a suspending source for the monthly and annual plan prices.
 */
package com.dalverio.app.data.pagos

interface ProveedorPlanes {
    suspend fun precios(): PreciosPlanes
}
