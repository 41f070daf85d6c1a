/*
 * Adapts iniciarPago to Compose state. The current pay state is read from estadoPagar and each new
 * state is written back to it, while the shared enCurso flag is passed through unchanged.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.runtime.MutableState
import com.dalverio.app.data.pagos.CreadorPreferencia
import com.dalverio.app.data.pagos.PlanMembresia
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun membresiaPagoLaunch(
    plan: PlanMembresia,
    creador: CreadorPreferencia,
    enCurso: AtomicBoolean,
    estadoPagar: MutableState<EstadoPagar>
) {
    iniciarPago(
        plan = plan,
        creador = creador,
        estadoActual = { estadoPagar.value },
        publicar = { estadoPagar.value = it },
        enCurso = enCurso
    )
}
