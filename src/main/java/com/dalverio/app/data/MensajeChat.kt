package com.dalverio.app.data

import java.util.Date

/** Un mensaje de una conversación. */
data class MensajeChat(
    val id: String,
    val autorUid: String,
    val texto: String,
    val creado: Date?,
)
