package com.dalverio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalverio.app.ui.navigation.Screen
import com.dalverio.app.ui.screens.membresia.EntradaMembresia

// Delega en EntradaMembresia; su acción lleva a la pantalla Membresía.
@Composable
internal fun AccesoOwnerSlot(
    idMedico: String?,
    currentScreen: MutableState<Screen>
) {
    // A null idMedico becomes an empty string, and onAbrir only switches currentScreen to
    // Membresia.
    EntradaMembresia(idMedico = idMedico.orEmpty(), onAbrir = { currentScreen.value = Screen.Membresia })
}
