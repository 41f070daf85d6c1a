/*
 * Effect result that runs detener when the DisposableEffect is disposed.
 */
package com.dalverio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class DetenerAlSalir(val detener: () -> Unit) : DisposableEffectResult { override fun dispose() { detener() }
 }
