/*
 * Renders one chat-thread row of a lazy list from its position in items. Notice messages get their
 * own widget; every other message gets an optional day header and a bubble. Day changes and search
 * focus use the message's position in the full mensajes list, found by id through indices, not its
 * row index.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalverio.app.data.MensajeChat
import com.dalverio.app.data.esAvisoMidoc
import com.dalverio.app.ui.theme.textoSuave

internal class HiloChatItem(
    private val items: List<MensajeChat>,
    private val indices: Map<String, Int>,
    private val uid: String,
    private val pacienteUid: String,
    private val buscaConTexto: Boolean,
    private val posActiva: Int,
    private val coincidencias: List<Int>,
    private val mensajes: MutableState<List<MensajeChat>>,
    private val consulta: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Returning early skips both the day header and the bubble for notice messages.
        if (esAvisoMidoc(m.autorUid)) { AvisoMidoc(m); return }
        // An unknown id yields -1, so the previous-message lookup reads index -2, finds nothing,
        // and any dated message then shows its header.
        val idxMensaje = indices[m.id] ?: -1
        Column {
            val dia = m.creado?.let { fechaChat("dd/MM/yyyy", it) }
            val diaAnterior =
                mensajes.value.getOrNull(idxMensaje - 1)?.creado?.let { fechaChat("dd/MM/yyyy", it) }
            if (dia != null && dia != diaAnterior) {
                Text(dia, textAlign = TextAlign.Center, color = textoSuave,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            }
            // Focus holds only when a search match is active and that match's mensajes index
            // equals this message's.
            BurbujaMensaje(
                mensaje = m,
                propio = m.autorUid == uid,
                esPaciente = m.autorUid == pacienteUid,
                resaltado = if (buscaConTexto) consulta.value else "",
                enFoco = posActiva >= 0 && coincidencias[posActiva] == idxMensaje,
            )
        }
    }
}
