package com.dalverio.app.ui.screens.membresia

/** Acción del botón principal de la pantalla. */
enum class AccionMembresia {
    /**
     * Styling and enabled state live in BotonMembresia, not in this enum.
     */
    PAGAR, PAGAR_SIGUIENTE_MES, VER_PLANES, REINTENTAR, ACTUALIZAR
}
