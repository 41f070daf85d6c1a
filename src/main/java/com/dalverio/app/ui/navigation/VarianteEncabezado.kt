package com.dalverio.app.ui.navigation

/** Forma del encabezado verde de cada pantalla. */
enum class VarianteEncabezado {
    /**
     * Each value is a header shape shared by one or more PantallaEncabezado entries.
     */
    SALUDO,
    LISTA,
    CHAT,
    DETALLE,
}
