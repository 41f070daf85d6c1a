package com.dalverio.app.data.pagos

data class PreferenciaPago(
    val preferenciaId: String,
    val initPoint: String,
    /** URL sandbox/test: vive aparte del `initPoint` productivo. */
    val sandboxInitPoint: String,
    val modo: ModoPago?,
) {
    /**
     * URL a abrir en un navegador.
     * En sandbox/simulado usa `sandboxInitPoint` si viene; si no, usa `initPoint`.
     * Devuelve `null` si la URL elegida no pasa `UrlPago.esValida`.
     */
    fun urlParaAbrir(): String? {
        // A production or null modo always uses initPoint, even if sandboxInitPoint is filled. An
        // empty sandbox URL also falls back to initPoint.
        val candidata = if ((modo == ModoPago.SANDBOX || modo == ModoPago.SIMULADO) && sandboxInitPoint.isNotEmpty()) {
            sandboxInitPoint
        } else {
            initPoint
        }
        return candidata.takeIf { UrlPago.esValida(it) }
    }
}
