/*
 * Pairs an integer response code with its body, held as text.
 */
package com.dalverio.app.data.pagos

data class RespuestaHttp(val codigo: Int, val cuerpo: String)
