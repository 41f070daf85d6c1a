/*
 * Pairs a destination with its label resource id and its outline and filled icons.
 */
package com.dalverio.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class BarraMedicoItem(
    val destino: DestinoMedico,
    val texto: Int,
    val normal: ImageVector,
    val relleno: ImageVector,
)
