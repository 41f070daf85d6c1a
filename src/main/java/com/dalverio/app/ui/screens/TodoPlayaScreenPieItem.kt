/*
 * Supplies a lazy-list item that draws the advertise footer with the given onAnunciar callback.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TodoPlayaScreenPieItem(private val onAnunciar: () -> Unit) {
    val invoke: @Composable LazyItemScope.() -> Unit = {
        PieAnunciate(onAnunciar)
    }
}
