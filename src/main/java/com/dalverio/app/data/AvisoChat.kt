/*
 * Process-wide holder that backs AvisoPrivacidadChat with a private SharedPreferences file.
 * iniciar must run first, and until then cerrado reports false and cerrar does nothing.
 */
package com.dalverio.app.data

import android.content.Context

object AvisoChat {
    private var logica: AvisoPrivacidadChat? = null

    fun iniciar(context: Context) {
        // Repeat calls keep the first instance.
        if (logica != null) return
        val preferencias = context.applicationContext
            .getSharedPreferences("aviso_chat", Context.MODE_PRIVATE)
        logica = AvisoPrivacidadChat(object : AlmacenBanderas {
            override fun leer(clave: String): Boolean = preferencias.getBoolean(clave, false)

            override fun guardar(clave: String, valor: Boolean) {
                // apply writes to disk asynchronously.
                preferencias.edit().putBoolean(clave, valor).apply()
            }
        })
    }

    fun cerrado(uid: String): Boolean = logica?.cerrado(uid) ?: false

    fun cerrar(uid: String) {
        logica?.cerrar(uid)
    }
}
