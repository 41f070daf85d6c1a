package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.CreadorPreferencia
import com.dalverio.app.data.pagos.MotivoErrorPago
import com.dalverio.app.data.pagos.PlanMembresia
import com.dalverio.app.data.pagos.ResultadoPreferencia
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Traducción pura del motivo de un fallo al mensaje que ve el usuario.
 *
 * No hay rama `else`: el `when` debe cubrir todos los [MotivoErrorPago], así que
 * un motivo nuevo no compila hasta que alguien decide qué dice su mensaje.
 *
 * Es pura — sin Android ni estado.
 */
fun MotivoErrorPago.aMensaje(): MensajePago = when (this) {
    MotivoErrorPago.NO_AUTENTICADO -> MensajePago.SESION
    MotivoErrorPago.SIN_PERMISO -> MensajePago.PERMISO
    MotivoErrorPago.PLAN_NO_DISPONIBLE -> MensajePago.PLAN_NO_DISPONIBLE
    MotivoErrorPago.PAGOS_NO_CONFIGURADOS -> MensajePago.NO_CONFIGURADO
    MotivoErrorPago.RED -> MensajePago.RED
    MotivoErrorPago.AUN_NO_RENOVABLE -> MensajePago.AUN_NO_RENOVABLE
    MotivoErrorPago.DEMASIADOS_INTENTOS -> MensajePago.DEMASIADOS_INTENTOS
    // These three reasons share the generic message.
    MotivoErrorPago.PLAN_INVALIDO,
    MotivoErrorPago.RESPUESTA_INVALIDA,
    MotivoErrorPago.OTRO -> MensajePago.GENERICO
}

/**
 * Ejecuta UN acto de compra: crea la preferencia con el backend y publica el
 * estado resultante (`Cargando` → `Listo(url)` | `Fallo(motivo)`).
 *
 * Guardas:
 *  - Si ya hay un pago en curso (`Cargando`) o ya resuelto (`Listo`), **no** crea
 *    otra preferencia. [enCurso] cierra la ventana en la que el estado aún no dice
 *    `Cargando` pero un `crearPreferencia` anterior todavía no volvió: sin ella,
 *    dos toques rápidos crearían dos preferencias.
 *  - Los planes que no se compran con Mercado Pago (`seCompraConMercadoPago == false`)
 *    no se pueden crear.
 *
 * Función `suspend` sobre [creador] para que la pueda probar un fake.
 */
suspend fun iniciarPago(
    plan: PlanMembresia,
    creador: CreadorPreferencia,
    estadoActual: () -> EstadoPagar,
    publicar: (EstadoPagar) -> Unit,
    enCurso: AtomicBoolean = AtomicBoolean(false),
) {
    // Acto de compra ya en curso o ya resuelto: no se crea otra preferencia.
    val estado = estadoActual()
    // Fallo passes this check, so a failed attempt can be retried. The default enCurso is a new
    // instance on each call, so it only guards calls that share the same one.
    if (estado == EstadoPagar.Cargando || estado is EstadoPagar.Listo) return

    // Segunda compuerta frente a la carrera que el estado solo no cierra.
    if (!enCurso.compareAndSet(false, true)) return
    try {
    if (plan.seCompraConMercadoPago) {
        // Published before the suspending call, so a second tap that reads estadoActual() already
        // stops at the state check.
        publicar(EstadoPagar.Cargando)
        publicar(
            when (val resultado = creador.crearPreferencia(plan)) {
                is ResultadoPreferencia.Exito -> {
                    val url = resultado.preferencia.urlParaAbrir()
                    // A successful preference with no URL to open is shown as the generic failure.
                    if (url != null) EstadoPagar.Listo(url) else EstadoPagar.Fallo(MensajePago.GENERICO)
                }
                is ResultadoPreferencia.Fallo -> EstadoPagar.Fallo(resultado.motivo.aMensaje())
            },
        )
    } else {
        // Un plan que no se compra con Mercado Pago no se puede crear como preferencia.
        publicar(EstadoPagar.Fallo(MensajePago.PLAN_NO_DISPONIBLE))
    }
    } finally {
        // Reset in finally so an exception or cancellation from crearPreferencia can't leave the
        // flag set and block every later purchase.
        enCurso.set(false)
    }
}
