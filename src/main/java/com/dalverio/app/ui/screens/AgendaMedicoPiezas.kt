package com.dalverio.app.ui.screens

import androidx.compose.runtime.Composable
import com.dalverio.app.ui.components.ChipFiltro

/** Piezas de la agenda del consultorio. */
internal object AgendaMedicoPiezas {
    /**
     * Pastilla de filtro por estado: un [ChipFiltro]; con [alerta] su texto se lee más fuerte
     * mientras no está seleccionada.
     */
    @Composable
    fun PastillaFiltro(
        etiqueta: String,
        seleccionado: Boolean,
        alerta: Boolean = false,
        onClick: () -> Unit,
    ) = ChipFiltro(texto = etiqueta, seleccionado = seleccionado, legible = alerta, onClick = onClick)
}
