package com.dalverio.app.data.pagos

/**
 * Modo de operación de los pagos. [Companion.desdeValor] devuelve null para un
 * valor desconocido.
 */
enum class ModoPago(val valor: String) {
    PRODUCCION("produccion"),
    SANDBOX("sandbox"),
    SIMULADO("simulado");

    companion object {
        /**
         * Null input also yields null, since no constant has a null valor.
         */
        fun desdeValor(valor: String?): ModoPago? = entries.firstOrNull { it.valor == valor }
    }
}
