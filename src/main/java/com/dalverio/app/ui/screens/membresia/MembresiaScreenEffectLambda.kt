package com.dalverio.app.ui.screens.membresia

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dalverio.app.data.pagos.FuentePagos
import com.dalverio.app.data.pagos.FuenteSuscripcion

/**
 * Holds the payment and subscription sources and the screen's state holders so membresiaEffect can
 * run inside a DisposableEffect.
 */
class MembresiaScreenEffectLambda(
    private val pagos: FuentePagos,
    private val text: String,
    private val suscripcion: FuenteSuscripcion,
    private val estado: MutableState<EstadoPagar>,
    private val mensaje: MutableState<String>,
    private val fechaMillis: MutableLongState,
    private val visible: MutableState<Boolean>,
    private val ciclo: MutableState<Any>,
    private val datos: MutableState<Any>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * Compose calls dispose on the returned result when the effect leaves composition or its keys
     * change.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return membresiaEffect(
            pagos,
            text,
            suscripcion,
            estado,
            mensaje,
            fechaMillis,
            visible,
            ciclo,
            datos,
            scope
        )
    }
}
