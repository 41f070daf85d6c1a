/*
 * Wraps a lifecycle and an observer as a disposable effect result, so that disposing the effect
 * detaches the observer.
 */
package com.dalverio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class TarjetaAccesoLifecycleDisposable(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer would stay registered after the effect leaves
        // composition.
        ciclo.removeObserver(observador)
    }
}
