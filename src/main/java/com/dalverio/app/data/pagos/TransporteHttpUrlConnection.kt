package com.dalverio.app.data.pagos

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Implementación real del transporte, con HttpURLConnection.
 * Solo HTTPS, sin seguir redirecciones, con timeouts y tope de lectura. Lanza IOException si la
 * URL no es HTTPS o si la respuesta supera el tope; los fallos de red se propagan.
 */
class TransporteHttpUrlConnection(
    private val msConexion: Int = 15_000,
    private val msLectura: Int = 20_000,
) : TransporteHttp {
    override fun post(url: String, cabeceras: Map<String, String>, cuerpo: String): RespuestaHttp {
        if (!url.startsWith("https://")) throw IOException("solo https")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = msConexion
                readTimeout = msLectura
                // With redirects off, a 3xx comes back as its own status and is never followed.
                instanceFollowRedirects = false
                doOutput = true
                cabeceras.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            conn.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // Error bodies come from errorStream, which can be null and then yields an empty body.
            val flujo = if (status >= 400) conn.errorStream else conn.inputStream
            val texto = flujo?.use { input ->
                val buffer = ByteArray(LIMITE_BYTES + 1)
                var total = 0
                // read may return fewer bytes than requested, so this loops until end of stream or
                // overflow.
                while (total <= LIMITE_BYTES) {
                    val leido = input.read(buffer, total, LIMITE_BYTES + 1 - total)
                    if (leido < 0) break
                    total += leido
                }
                if (total > LIMITE_BYTES) throw IOException("respuesta demasiado grande")
                String(buffer, 0, total, Charsets.UTF_8)
            }
            return RespuestaHttp(status, texto.orEmpty())
        } finally {
            // The connection is disconnected even when writing or reading throws.
            conn.disconnect()
        }
    }

    private companion object {
        // Tope de lectura (64 KB).
        const val LIMITE_BYTES = 64 * 1024
    }
}
