/*
 * One-method POST abstraction; TransporteHttpUrlConnection or any lambda can implement it.
 */
package com.dalverio.app.data.pagos

/**
 * Transporte HTTP inyectable.
 */
fun interface TransporteHttp {
    fun post(url: String, cabeceras: Map<String, String>, cuerpo: String): RespuestaHttp
}
