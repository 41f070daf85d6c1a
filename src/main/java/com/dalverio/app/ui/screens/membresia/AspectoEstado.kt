package com.dalverio.app.ui.screens.membresia

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Color + ícono del estado de la tarjeta de estado. */
internal data class AspectoEstado(val fondo: Color, val tinta: Color, val icono: ImageVector)
