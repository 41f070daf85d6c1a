/*
 * A dispose result that runs both removal callbacks, first then second, when the effect ends.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.runtime.DisposableEffectResult

class MembresiaDisposeBoth(
    private val first: () -> Unit,
    private val second: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        first()
        second()
    }
}
