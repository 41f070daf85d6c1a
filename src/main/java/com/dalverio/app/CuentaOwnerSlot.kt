package com.dalverio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalverio.app.ui.navigation.Screen
import com.dalverio.app.ui.screens.membresia.EntradaMembresia

@Composable
internal fun CuentaOwnerSlot(
    idMedico: String?,
    currentScreen: MutableState<Screen>
) {
    // A null idMedico is passed on as an empty string; opening it always sets Membresia.
    EntradaMembresia(
        idMedico = idMedico.orEmpty(),
        onAbrir = { currentScreen.value = Screen.Membresia }
    )
}
