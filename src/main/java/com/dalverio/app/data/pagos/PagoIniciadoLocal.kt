package com.dalverio.app.data.pagos

import android.content.Context

/**
 * Memoria local mínima, por usuario, del último pago iniciado.
 *
 * Guarda solo el epoch del último intento; 0 o menos se lee como ausente.
 */
object PagoIniciadoLocal {
    private const val ARCHIVO = "membresia_local"

    /**
     * One key per uid keeps users on the same device from sharing the timestamp.
     */
    private fun clave(uid: String) = "pago_iniciado_$uid"

    fun leer(contexto: Context, uid: String): Long? {
        val epoch = contexto.applicationContext
            .getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
            .getLong(clave(uid), 0L)
        // A missing key reads as 0, hence the check.
        return epoch.takeIf { it > 0L }
    }

    /**
     * apply writes to disk asynchronously; in-process reads see the new value at once.
     */
    fun guardar(contexto: Context, uid: String, ahoraMs: Long) {
        contexto.applicationContext
            .getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
            .edit()
            .putLong(clave(uid), ahoraMs)
            .apply()
    }
}
