package com.dalverio.app.data.pagos

import java.net.URI

/**
 * Validación defensiva de las URL devueltas por la pasarela. Se exige HTTPS, sin `user:pass@`,
 * sin puerto atípico, host presente y, cuando se conoce la pasarela, dentro de su lista blanca.
 */
object UrlPago {

    const val LARGO_MAXIMO = 2048

    /** Dominios permitidos de Mercado Pago. */
    val DOMINIOS_MERCADO_PAGO = setOf("mercadopago.com", "mercadopago.com.mx")

    /**
     * Passing null for dominios skips only the allowlist; every other check still applies.
     */
    fun esValida(url: String?, dominios: Set<String>? = DOMINIOS_MERCADO_PAGO): Boolean {
        if (url.isNullOrEmpty() || url.length > LARGO_MAXIMO) return false
        // Spaces and control characters are rejected outright.
        if (url.any { it <= ' ' || it == '\u007F' }) return false
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            return false
        }
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (uri.rawUserInfo != null) return false
        // -1 means no explicit port, so even ":443" is refused.
        if (uri.port != -1) return false // solo puerto por defecto
        val host = uri.host?.lowercase() ?: return false
        if (host.isEmpty() || host.endsWith(".")) return false
        if (dominios != null) {
            if (dominios.none { host == it || host.endsWith(".$it") }) return false
        }
        return true
    }
}
