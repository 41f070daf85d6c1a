package com.dalverio.app.ui.screens

import androidx.compose.runtime.Composable

import com.dalverio.app.ui.components.ExperienciaCausa

@Composable
fun CauseDetailScreen(onBack: () -> Unit, onExplorar: () -> Unit) {
    // This is the same experience as CauseBlogScreen, with onExplorar as onAccion.
    ExperienciaCausa(onBack = onBack, onAccion = onExplorar)
}
