package com.dalverio.app.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * Holds State rather than plain Float values, so readers see later changes.
 */
class MovimientoGraficaCausa(
    val entrada: State<Float>,
    val fase: State<Float>,
    val seguimiento: Modifier,
)
