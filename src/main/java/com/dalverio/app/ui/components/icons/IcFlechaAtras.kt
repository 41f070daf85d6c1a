package com.dalverio.app.ui.components.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Flecha de retorno; se voltea en diseños de derecha a izquierda. */
@Composable
fun IcFlechaAtras(contentDescription: String?, tint: Color, modifier: Modifier = Modifier) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription, modifier, tint)
}
