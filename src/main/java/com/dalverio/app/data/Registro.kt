package com.dalverio.app.data

import android.util.Log

/**
 * Registro ligero para eventos operativos. Las advertencias y errores van a
 * Logcat; las trazas informativas no se emiten.
 */
object Registro {
    private const val TAG = "DalveRio"

    /**
     * Accepts the same arguments as the others but emits nothing.
     */
    fun info(evento: String, detalle: String? = null) {
        // Sin salida.
    }

    fun advertencia(evento: String, error: Throwable? = null, detalle: String? = null) {
        // error may be null, and then only the line is logged.
        Log.w(TAG, linea(evento, detalle), error)
    }

    fun error(evento: String, error: Throwable? = null, detalle: String? = null) {
        Log.e(TAG, linea(evento, detalle), error)
    }

    /**
     * detail is appended after a space only when not blank, e.g. "promociones.snapshot 404".
     */
    private fun linea(evento: String, detalle: String?): String =
        if (detalle.isNullOrBlank()) evento else "$evento $detalle"
}
