package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.MembresiaLogica
import com.dalverio.app.data.pagos.PagoMembresia
import com.dalverio.app.data.pagos.SuscripcionDoctor

/**
 * Agrupa el estado de datos de la membresía que la pantalla necesita: los pagos
 * (null mientras cargan), la suscripción vigente y el indicador de error.
 */
internal class DatosMembresia(
    val pagos: List<PagoMembresia>?,
    val suscripcion: SuscripcionDoctor?,
    val suscripcionLeida: Boolean,
    val error: Boolean,
    val ahoraMs: Long,
    val pagoIniciadoEn: Long?,
    val actualizar: () -> Unit,
) {
    /**
     * A null subscription still counts as ready once suscripcionLeida is set; unloaded payments or
     * an error keep ui() null.
     */
    val listo: Boolean get() = pagos != null && suscripcionLeida && !error

    /** El plano de la pantalla, o null mientras los datos cargan. */
    fun ui(): MembresiaUi? {
        if (!listo) return null
        // listo guarantees pagos; the fallback only satisfies the compiler.
        val resumen = MembresiaLogica.resumen(pagos ?: emptyList(), ahoraMs, suscripcion, pagoIniciadoEn)
        return MembresiaUiMapa.construir(resumen, pagos ?: emptyList())
    }
}
