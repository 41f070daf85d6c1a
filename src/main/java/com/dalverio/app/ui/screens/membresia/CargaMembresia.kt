package com.dalverio.app.ui.screens.membresia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dalverio.app.ui.components.CargaMedico

/**
 * Keeps the loading content as one shared value rather than a new lambda each time.
 */
internal object CargaMembresia {
    // Contenido de carga de la tarjeta de pago.
    internal val contenido: @Composable ColumnScope.() -> Unit = {
        CargaMedico()
    }
}
