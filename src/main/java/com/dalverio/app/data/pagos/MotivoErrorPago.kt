package com.dalverio.app.data.pagos

/**
 * Por qué no se pudo iniciar un pago.
 */
enum class MotivoErrorPago {
    NO_AUTENTICADO,

    SIN_PERMISO,

    PLAN_INVALIDO,

    PLAN_NO_DISPONIBLE,

    PAGOS_NO_CONFIGURADOS,

    AUN_NO_RENOVABLE,

    DEMASIADOS_INTENTOS,

    RED,

    RESPUESTA_INVALIDA,

    /** Cualquier otro error. */
    OTRO,
}
