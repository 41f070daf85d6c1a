package com.dalverio.app.data

/**
 * Pura (sin Android) para que la regla de tiempo sea probable sin emulador.
 */
object EsperaAcceso {
    /**
     * Segundos que faltan para volver a pedir el código (0 = ya se puede).
     * La ventana local es de 30 s, redondeando hacia arriba.
     */
    fun segundos(ultimoEnvio: Long, ahora: Long): Int {
        if (ultimoEnvio <= 0L || ahora < ultimoEnvio) return 0
        val restanteMs = (30_000L - (ahora - ultimoEnvio).coerceAtLeast(0L)).coerceAtLeast(0L)
        // Rounds up: 10_500 ms elapsed leaves 19_500 ms, shown as 20 s. With 1 ms left it still
        // shows 1.
        return ((restanteMs + 999L) / 1000L).toInt()
    }
}
