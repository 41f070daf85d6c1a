package com.dalverio.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Último mensaje visto por hilo (id del hilo → id del mensaje); alimenta los contadores de no leídos. */
object MensajesLeidos {
    private val _vistos = MutableStateFlow<Map<String, String>>(emptyMap())
    val vistos: StateFlow<Map<String, String>> = _vistos.asStateFlow()

    /** Marca como visto el último mensaje del hilo abierto. */
    fun marcarVisto(hiloId: String, mensajeId: String) {
        if (mensajeId.isNotBlank()) _vistos.value = _vistos.value + (hiloId to mensajeId)
    }

    /** Hilos cuyo último mensaje no es de [uid] ni es el ya visto. */
    fun contar(conversaciones: List<Conversacion>, uid: String, vistos: Map<String, String>): Int =
        conversaciones.count { sinLeer(it, vistos) && it.ultimoAutorUid != uid }

    /** Lo mismo para el consultorio: cuenta los hilos cuyo último mensaje es del paciente. */
    fun contarSinLeerMedico(conversaciones: List<Conversacion>, vistos: Map<String, String>): Int =
        conversaciones.count {
            sinLeer(it, vistos) && ConsultorioLogica.ultimoAutorReal(it.ultimoAutorUid, it.pacienteUid) == it.pacienteUid
        }

    private fun sinLeer(c: Conversacion, vistos: Map<String, String>): Boolean =
        c.ultimoMensajeId.isNotBlank() && vistos[c.id] != c.ultimoMensajeId
}
