package com.dalverio.app.ui.screens

import com.dalverio.app.data.Conversacion

/** Abre la conversación `c` al invocarse. */
internal class ListaConversacionesAbrir(
    private val abrir: (String) -> Unit,
    private val c: Conversacion,
) : () -> Unit {
    /**
     * Passes only the conversation id to abrir, not the whole Conversacion.
     */
    override fun invoke() { abrir(c.id) }
}
