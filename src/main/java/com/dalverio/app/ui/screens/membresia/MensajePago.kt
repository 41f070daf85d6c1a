package com.dalverio.app.ui.screens.membresia

/** Error del intento de pago. */
enum class MensajePago {
    GENERICO,
    SESION,
    PERMISO,
    PLAN_NO_DISPONIBLE,
    NO_CONFIGURADO,
    RED,
    AUN_NO_RENOVABLE,
    DEMASIADOS_INTENTOS,
}
