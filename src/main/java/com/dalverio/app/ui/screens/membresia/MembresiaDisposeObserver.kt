/*
 * A dispose result that unregisters the given observer from the given lifecycle when its effect
 * leaves composition or restarts.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MembresiaDisposeObserver(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
