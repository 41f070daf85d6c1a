package com.dalverio.app.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.delay

/** Entrada escalonada según la posición en la lista: aparece y sube un poco, más tarde cuanto mayor el índice. */
fun Modifier.microEntrada(indice: Int): Modifier = composed {
    val progreso = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(40L * indice.coerceIn(0, 10))
        progreso.animateTo(1f, tween(260))
    }
    graphicsLayer {
        alpha = progreso.value
        translationY = (1f - progreso.value) * 24f
    }
}

/**
 * Se encoge mientras está presionado. Observa los toques en el pase inicial sin consumirlos, así
 * el clickable que le sigue los recibe igual.
 */
fun Modifier.microPresion(pressedScale: Float = 0.97f): Modifier = composed {
    var presionado by remember { mutableStateOf(false) }
    val escala by animateFloatAsState(if (presionado) pressedScale else 1f, label = "microPresion")
    graphicsLayer {
        scaleX = escala
        scaleY = escala
    }.pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            presionado = true
            do {
                val evento = awaitPointerEvent(PointerEventPass.Initial)
            } while (evento.changes.any { it.pressed })
            presionado = false
        }
    }
}
