package com.dalverio.app.ui.screens.membresia

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.dalverio.app.data.pagos.FuentePagos
import com.dalverio.app.data.pagos.FuenteSuscripcion
import com.dalverio.app.data.pagos.PagoMembresia
import com.dalverio.app.data.pagos.SuscripcionDoctor

/**
 * The DisposableEffect that subscribes the médico's payments and subscription into the screen's
 * state holders; leaving composition (or a new key) removes both listeners.
 */
internal class EscuchaMembresia(
    private val pagos: FuentePagos,
    private val uid: String,
    private val suscripcion: FuenteSuscripcion,
    private val listaPagos: MutableState<List<PagoMembresia>?>,
    private val suscripcionDoctor: MutableState<SuscripcionDoctor?>,
    private val suscripcionLeida: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * Compose calls dispose on the returned result when the effect leaves composition or its keys
     * change.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Each subscription starts from the loading state; a failed read of either source sets
        // the error until the next subscription.
        listaPagos.value = null
        suscripcionLeida.value = false
        error.value = false
        val quitarPagos = pagos.escucharPagos(uid) { lista, fallo ->
            listaPagos.value = lista
            if (fallo) error.value = true
        }
        val quitarSuscripcion = suscripcion.escuchar(uid) { datos, fallo ->
            suscripcionDoctor.value = datos
            suscripcionLeida.value = true
            if (fallo) error.value = true
        }
        return MembresiaDisposeBoth(quitarPagos, quitarSuscripcion)
    }
}
