package com.dalverio.app.ui.components

import androidx.compose.ui.graphics.Color

/** Colores de fondo, tinta y barra de un estado. */
data class EstiloEstadoChat(val fondo: Color, val tinta: Color, val barra: Color)
