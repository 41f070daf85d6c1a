/*
 * Immutable value pairing an attachment's type string with its content string.
 */
package com.dalverio.app.data

data class AdjuntoAlta(val tipo: String, val contenido: String)
