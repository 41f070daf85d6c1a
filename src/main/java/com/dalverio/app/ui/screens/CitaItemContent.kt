/*
 * Builds one appointment card for a lazy list, taking the Cita at index and offering cancel only
 * while tab 0 is selected. Taps only write shared state or call onIrChat.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalverio.app.data.Cita

class CitaItemContent(
    val items: List<Cita>,
    val onIrChat: (Cita) -> Unit,
    val pestana: MutableIntState,
    val errorCancelar: MutableState<Boolean>,
    val porCancelar: MutableState<Cita?>,
) {
    @Composable
            operator fun invoke(scope: LazyItemScope, index: Int) { val cita = items[index]
                    val proxima = pestana.intValue == 0
                    // Remembered per Cita so TarjetaCita gets a stable cancel callback across
                    // recompositions.
                    val cancelarTap = remember(cita) {
                        {
                            // Limpia el error previo y marca la cita por cancelar.
                            errorCancelar.value = false
                            porCancelar.value = cita
                        }
                    }
                    // Also keyed on onIrChat, so a replaced callback is picked up.
                    val verTap = remember(onIrChat, cita) { { onIrChat(cita) } }
                    TarjetaCita(
                        cita = cita,
                        puedeCancelar = proxima,
                        onCancelar = cancelarTap,
                        onIrChat = verTap,
                    ) }
}
