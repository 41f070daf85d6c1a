/*
 * Drives two animations for a chart. The entry value eases from 0 to 1 once, and the phase loops
 * from 0 to 1 every 5.6 seconds. The effect restarts whenever habilitado changes or one of three
 * tracked inputs changes: a zero system animator scale, the host lifecycle being resumed, and the
 * element carrying seguimiento being mostly in the window. Callers must attach seguimiento, or
 * visibility never turns true and nothing animates.
 */
package com.dalverio.app.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.dalverio.app.data.Registro
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds read-only views of both animation values and the modifier that reports visibility.
 */
class MovimientoGraficaCausa(
    val entrada: State<Float>,
    val fase: State<Float>,
    val seguimiento: Modifier,
)

@Composable
fun recordarMovimientoGraficaCausa(
    habilitado: Boolean
): MovimientoGraficaCausa {
    val vista = LocalView.current
    val reducido = remember(vista) {
        mutableStateOf(movimientoReducido(vista))
    }
    val centroVisible = remember { mutableStateOf(false) }
    val reanudado = remember { mutableStateOf(false) }
    /**
     * Starting at 1 under reduced motion avoids a first frame at 0 before the effect snaps the
     * value.
     */
    val entrada = remember {
        Animatable(if (reducido.value) 1f else 0f)
    }
    val fase = remember { Animatable(0f) }

    DisposableEffect(vista) {
        val propietario = vista.findViewTreeLifecycleOwner()
        val ciclo = propietario?.lifecycle
        // With no lifecycle owner, reanudado stays false, so enabled animations never start.
        reanudado.value = ciclo?.currentState?.isAtLeast(
            Lifecycle.State.RESUMED
        ) == true
        val observadorCiclo = LifecycleEventObserver { _, _ ->
            reanudado.value = ciclo?.currentState?.isAtLeast(
                Lifecycle.State.RESUMED
            ) == true
        }
        // Follows changes to the system animation scale while the effect is active
        val observadorEscala = object : ContentObserver(
            Handler(Looper.getMainLooper())
        ) {
            override fun onChange(selfChange: Boolean) {
                reducido.value = movimientoReducido(vista)
            }
        }

        // Both observers are removed in onDispose. The scale observer runs on the main looper, so
        // its state writes happen there.
        ciclo?.addObserver(observadorCiclo)
        vista.context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(
                Settings.Global.ANIMATOR_DURATION_SCALE
            ),
            false,
            observadorEscala
        )

        onDispose {
            ciclo?.removeObserver(observadorCiclo)
            vista.context.contentResolver.unregisterContentObserver(
                observadorEscala
            )
        }
    }

    LaunchedEffect(
        centroVisible.value,
        reanudado.value,
        reducido.value,
        habilitado
    ) {
        // Reduced motion or disabled: show the final state without animating
        if (reducido.value || !habilitado) {
            entrada.snapTo(1f)
            fase.snapTo(0f)
            return@LaunchedEffect
        }
        // Returning here starts nothing new. Any earlier animation was cancelled when a key
        // changed, so the values freeze where they stopped.
        if (!centroVisible.value || !reanudado.value) {
            return@LaunchedEffect
        }
        // coroutineScope lasts until both children end. The phase loop never ends, so it runs
        // until a key changes or this leaves composition.
        coroutineScope {
            launch {
                entrada.animateTo(
                    1f,
                    tween(1000, easing = FastOutSlowInEasing)
                )
            }
            launch {
                while (isActive) {
                    fase.animateTo(1f, tween(5_600, easing = LinearEasing))
                    // Each cycle jumps from 1 back to 0 rather than sweeping in reverse.
                    fase.snapTo(0f)
                }
            }
        }
    }

    // Counts as visible when at least 35% of the height lies inside the window
    val modifierCentro = Modifier.onGloballyPositioned { coordenadas ->
        val limites = coordenadas.boundsInWindow()
        // For example, a 200px chart needs at least 70px inside the window: 80px counts as
        // visible, and 60px does not.
        centroVisible.value = coordenadas.size.height > 0 &&
            limites.width > 0f &&
            limites.height >= coordenadas.size.height * 0.35f
    }

    return MovimientoGraficaCausa(
        entrada = entrada.asState(),
        fase = fase.asState(),
        seguimiento = modifierCentro
    )
}

private fun movimientoReducido(vista: View): Boolean =
    try {
        Settings.Global.getFloat(
            vista.context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) == 0f
    } catch (e: SecurityException) {
        // If the setting cannot be read, motion counts as reduced, so charts show their final
        // state.
        Registro.advertencia("causa.escala_animacion_no_disponible", e)
        true
    }
