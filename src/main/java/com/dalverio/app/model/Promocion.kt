package com.dalverio.app.model

/**
 * Promoción de un negocio.
 */
data class Promocion(
    val id: String,
    val negocio: String,
    val titulo: String,
    val descripcion: String = "",
    val categoria: String = "",
    val imagenUrl: String = "",
    val colonia: String = "",
    val whatsapp: String = "",
    /** URL externa opcional. */
    val enlace: String = "",
    /** Epoch millis. 0 = sin vencimiento. */
    val vigenciaHasta: Long = 0L,
    val destacada: Boolean = false,
    val orden: Int = 0,
    val negocioUid: String = ""
) {
    /** True si sigue vigente a la fecha dada (default: ahora). */
    fun vigente(ahora: Long = System.currentTimeMillis()): Boolean =
        vigenciaHasta <= 0L || vigenciaHasta >= ahora

    /** True si tiene al menos un canal de contacto (WhatsApp o enlace). */
    val tieneContacto: Boolean get() = whatsapp.isNotBlank() || enlace.isNotBlank()
}
