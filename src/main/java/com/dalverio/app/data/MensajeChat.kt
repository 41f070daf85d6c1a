package com.dalverio.app.data

import java.util.Date

/** Mensaje de un hilo de `conversaciones/{id}/mensajes`. */
data class MensajeChat(
    val id: String,
    val autorUid: String,
    val texto: String,
    val creado: Date?,
)
