/*
 * Keeps unsent chat text and in-flight sends for each thread of a single current user, and
 * publishes both as StateFlows keyed by (uid, thread) pairs. A send starts with iniciarEnvio and
 * ends with terminarEnvio, which takes the returned ticket. A successful finish removes the draft
 * only if it still matches what was sent.
 */
package com.dalverio.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Borradores de chat compartidos por todas las pantallas de esta sesión. Son memoria viva
 * indexada por el UID del propietario y por el hilo: un cambio de sesión los descarta antes de
 * listar o guardar cualquier texto, y ningún borrador se escribe en disco.
 */
object BorradoresChat {
    private val _enviando = MutableStateFlow<Set<Pair<String, String>>>(emptySet())
    val enviando: StateFlow<Set<Pair<String, String>>> = _enviando.asStateFlow()

    private val _borradores = MutableStateFlow<Map<Pair<String, String>, String>>(emptyMap())
    val borradores: StateFlow<Map<Pair<String, String>, String>> = _borradores.asStateFlow()

    private val textos = LinkedHashMap<String, String>()
    private val operaciones = LinkedHashMap<String, Long>()
    private var usuario: String? = null
    private var secuencia = 0L

    private fun preparar(uid: String) {
        // Any call with a different uid wipes the drafts and pending sends before switching owner.
        if (usuario != uid) {
            limpiar()
            usuario = uid
        }
    }

    fun leer(uid: String, hilo: String): String {
        preparar(uid)
        return textos[hilo].orEmpty()
    }

    fun guardar(uid: String, hilo: String, texto: String) {
        preparar(uid)
        // An empty text removes the thread's entry instead of storing a blank draft.
        if (texto.isEmpty()) textos.remove(hilo) else textos[hilo] = texto
        publicarBorradores()
    }

    fun eliminarEnviado(uid: String, hilo: String, enviado: String) {
        if (usuario != uid) return
        // Text edited after sending is kept: if "hola" was sent while the draft became "hola!",
        // the draft stays "hola!".
        if (textos[hilo] == enviado) {
            textos.remove(hilo)
            publicarBorradores()
        }
    }

    private fun publicarBorradores() {
        val actual = usuario
        _borradores.value = if (actual == null) emptyMap() else
            textos.mapKeys { actual to it.key }
    }

    fun iniciarEnvio(uid: String, hilo: String): Long? {
        preparar(uid)
        // A thread that is already sending gets null, so it cannot start a second send.
        if (hilo in operaciones) return null
        val ticket = ++secuencia
        operaciones[hilo] = ticket
        _enviando.value = operaciones.keys.map { uid to it }.toSet()
        return ticket
    }

    fun terminarEnvio(
        uid: String, hilo: String, token: Long, enviado: String, correcto: Boolean
    ): Boolean {
        // A stale ticket or a changed user makes this a no-op that returns false, and after
        // limpiar every ticket is stale because operaciones is empty.
        if (usuario != uid || operaciones[hilo] != token) return false
        operaciones.remove(hilo)
        _enviando.value = operaciones.keys.map { uid to it }.toSet()
        if (correcto) eliminarEnviado(uid, hilo, enviado)
        return true
    }

    fun limpiar() {
        textos.clear()
        operaciones.clear()
        _enviando.value = emptySet()
        usuario = null
        publicarBorradores()
    }
}
