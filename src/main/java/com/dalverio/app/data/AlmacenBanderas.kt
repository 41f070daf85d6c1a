/*
 * Abstraction for reading and storing boolean flags by string key.
 */
package com.dalverio.app.data

interface AlmacenBanderas {
    fun leer(clave: String): Boolean
    fun guardar(clave: String, valor: Boolean)
}
