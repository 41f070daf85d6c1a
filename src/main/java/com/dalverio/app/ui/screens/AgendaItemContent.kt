/*
 * Builds one agenda row for a lazy list item, reading the appointment by index and turning its
 * action callbacks into writes on MutableState holders shared with the caller.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalverio.app.data.Cita
import com.dalverio.app.ui.components.FilaCita

// Agenda row for the appointment at the given index, with its action buttons.
internal class AgendaItemContent(
    private val items: List<Cita>,
    private val onIrChat: (Cita) -> Unit,
    private val editandoId: MutableState<String?>,
    private val estadoPorConfirmar: MutableState<String?>,
    private val porCancelar: MutableState<Cita?>,
    private val ocupadas: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int){
        // The index must be valid for items, or the lookup throws.
        val c = items[i]
        // The start time is formatted with the pattern HH:mm, so a start at 14:05 shows as 14:05.
        FilaCita(
            c        = c,
            hora     = formato("HH:mm").format(c.inicio),
            false,
        ) {
            // Choosing a state stores both that state and this appointment, so a later
            // confirmation step has both; buttons get enviando true while this id is in ocupadas.
            AccionesCita(
                cita        = c,
                onPosponer = { onIrChat(c) },
                accion      = { estado ->
                    estadoPorConfirmar.value = estado
                    porCancelar.value  = c
                },
                onAgendar   = { editandoId.value = c.id },
                enviando    = c.id in ocupadas.value,
            )
        }
    }
}
