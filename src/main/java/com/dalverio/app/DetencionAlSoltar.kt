package com.dalverio.app

import androidx.compose.runtime.DisposableEffectResult

// Llama a `detener`, si lo hay, al liberarse el efecto.
class DetencionAlSoltar(private val detener: (() -> Unit)?) : DisposableEffectResult {
    override fun dispose() {
        // With a null detener, disposal does nothing.
        detener?.invoke()
    }
}
