package com.dalverio.app.data.pagos

import java.util.Date

/**
 * Datos de suscripción del doctor; todos los campos son opcionales.
 */
data class SuscripcionDoctor(
    val estado: String?,
    val proximoCobro: Date?,
    val metodoPago: String? = null
) {
    /** Activa si el estado es "activa" o "prueba". */
    val activa: Boolean get() = estado == "activa" || estado == "prueba"

    companion object {
        /** Construye la suscripción desde el mapa crudo. Campo ausente o en blanco ⇒ null. */
        fun desdeMapa(datos: Map<String, Any>): SuscripcionDoctor {
            // A key holding the wrong type becomes null through the safe cast, as a missing key
            // does; blank strings also become null.
            return SuscripcionDoctor(
                estado = (datos["estadoSuscripcion"] as? String)?.takeIf { it.isNotBlank() },
                proximoCobro = datos["proximoCobro"] as? Date,
                metodoPago = (datos["metodoPago"] as? String)?.takeIf { it.isNotBlank() }
            )
        }
    }
}
