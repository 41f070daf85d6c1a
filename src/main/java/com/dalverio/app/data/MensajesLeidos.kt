package com.dalverio.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Último mensaje visto por hilo (id del hilo → id del mensaje) de la cuenta con sesión; alimenta
 * los contadores de no leídos. Desde [iniciar], las marcas de cada cuenta se guardan en
 * SharedPreferences (clave `uid/hilo`) y se vuelven a leer al entrar con esa cuenta.
 */
object MensajesLeidos {
    private var preferencias: SharedPreferences? = null
    private var cuenta: String? = null
    private val _vistos = MutableStateFlow<Map<String, String>>(emptyMap())
    val vistos: StateFlow<Map<String, String>> = _vistos.asStateFlow()

    /** Toma el almacén de [context] y sigue la sesión: cada cuenta ve solo sus marcas. */
    fun iniciar(context: Context) {
        preferencias = context.applicationContext.getSharedPreferences("mensajes_leidos", Context.MODE_PRIVATE)
        FirebaseAuth.getInstance().addAuthStateListener { auth ->
            val uid = auth.currentUser?.uid
            cuenta = uid
            _vistos.value = if (uid == null) emptyMap() else preferencias?.all.orEmpty()
                .filterKeys { it.startsWith("$uid/") }
                .map { (clave, id) -> clave.removePrefix("$uid/") to id.toString() }
                .toMap()
        }
    }

    /** Marca como visto el último mensaje del hilo abierto. */
    fun marcarVisto(hiloId: String, mensajeId: String) {
        if (mensajeId.isBlank()) return
        _vistos.value = _vistos.value + (hiloId to mensajeId)
        cuenta?.let { preferencias?.edit()?.putString("$it/$hiloId", mensajeId)?.apply() }
    }

    /** Hilos cuyo último mensaje no es de [uid] ni es el ya visto. */
    fun contar(conversaciones: List<Conversacion>, uid: String, vistos: Map<String, String>): Int =
        conversaciones.count { sinLeer(it, vistos) && it.ultimoAutorUid != uid }

    /**
     * Lo mismo para el consultorio: cuenta los hilos que su tarjeta muestra pendientes (el último
     * mensaje es del paciente y `vistoMedico` no es posterior).
     */
    fun contarSinLeerMedico(conversaciones: List<Conversacion>, vistos: Map<String, String>): Int =
        conversaciones.count { sinLeer(it, vistos) && it.estado() == ConsultorioLogica.EstadoChat.PENDIENTE }

    private fun sinLeer(c: Conversacion, vistos: Map<String, String>): Boolean =
        c.ultimoMensajeId.isNotBlank() && vistos[c.id] != c.ultimoMensajeId
}
