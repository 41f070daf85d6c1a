package com.dalverio.app.ui.screens

import androidx.compose.runtime.Composable

import com.dalverio.app.ui.components.ExperienciaCausa

@Composable
fun CauseBlogScreen(onBack: () -> Unit, onExploreDoctors: () -> Unit) {
    // onExploreDoctors becomes the onAccion callback of ExperienciaCausa.
    ExperienciaCausa(onBack = onBack, onAccion = onExploreDoctors)
}
