/*
 * Records for each user whether the chat privacy notice was closed, keyed by uid, and a blank uid
 * never reads as closed and is never stored.
 */
package com.dalverio.app.data

class AvisoPrivacidadChat(private val almacen: AlmacenBanderas) {
    fun cerrado(uid: String): Boolean = uid.isNotBlank() && almacen.leer(clave(uid))

    fun cerrar(uid: String) {
        if (uid.isNotBlank()) almacen.guardar(clave(uid), true)
    }

    companion object {
        fun clave(uid: String): String = "aviso_privacidad_cerrado_$uid"
    }
}
