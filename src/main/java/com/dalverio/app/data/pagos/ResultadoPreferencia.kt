package com.dalverio.app.data.pagos

/**
 * Resultado de `crearPreferencia`: el error no se aplana a String, se conserva el `motivo` tipado
 * junto con el status, el mensaje y el código recibidos.
 */
sealed class ResultadoPreferencia {
    data class Exito(val preferencia: PreferenciaPago) : ResultadoPreferencia()
    /**
     * Only motivo is required; status, mensaje and codigo default to an empty string when not
     * given.
     */
    data class Fallo(
        val motivo: MotivoErrorPago,
        // El status HTTP de la respuesta.
        val status: String = "",
        // El mensaje de error recibido.
        val mensaje: String = "",
        // El código de error, cuando lo hay.
        val codigo: String = ""
    ) : ResultadoPreferencia()
}
