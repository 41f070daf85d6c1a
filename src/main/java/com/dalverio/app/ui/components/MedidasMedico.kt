package com.dalverio.app.ui.components

import androidx.compose.ui.unit.dp

/** Espaciados compartidos de las pantallas del módulo médico. */
object MedidasMedico {
    val margen = 16.dp
    val entreTarjetas = 12.dp
    val paddingTarjeta = 16.dp
    val paddingFila = 16.dp
    /**
     * 48 dp matches the Material minimum touch target size.
     */
    val tactil = 48.dp
}
