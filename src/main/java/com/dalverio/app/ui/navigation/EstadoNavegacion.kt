package com.dalverio.app.ui.navigation

/** Conserva la última pantalla visible cuando Android recrea la Activity por cambios del sistema. */
object EstadoNavegacion {
    /**
     * The first element is the tag that restaurar matches, so tags must stay identical in both
     * functions. Screens not listed, such as Comprobante, are saved as "inicio" and reopen at
     * Home.
     */
    fun guardar(pantalla: Screen): List<String> = when (pantalla) {
        Screen.Home -> listOf("inicio")
        // Guardar por tipo y no por instancia: si Android recrea durante un resultado, al regresar
        // se abre ese mismo resultado (no el inicio).
        is Screen.Results -> listOf(
            "resultados",
            pantalla.categoryTitle,
            pantalla.categoryId ?: "",
            pantalla.searchQuery ?: ""
        )
        Screen.Favoritos -> listOf("favoritos")
        Screen.MisCitas -> listOf("citas")
        Screen.AgendaConsultorio -> listOf("agenda")
        Screen.Acceso -> listOf("cuenta")
        // Restaurar la vista correcta (mensajes / mensajes de médicos) según el flag.
        is Screen.Conversaciones -> listOf(
            "chats",
            pantalla.medico.toString(),
            pantalla.hilo ?: "",
            pantalla.soloPendientes.toString()
        )
        is Screen.AltaAparicion -> listOf("altaAparicion", pantalla.soloNegocio.toString())
        Screen.Membresia -> listOf("membresia")
        Screen.Emergencies -> listOf("urgencias")
        Screen.PanelMedico -> listOf("panel")
        Screen.TodoPlaya -> listOf("todoplaya")
        else -> listOf("inicio")
    }

    /**
     * An empty list or an unknown tag gives Home. A missing or empty field comes back as null, and
     * a missing flag comes back as false. An empty categoryId or query saved on purpose also
     * returns as null.
     */
    fun restaurar(datos: List<String>): Screen = when (datos.firstOrNull()) {
        "resultados" -> Screen.Results(datos.getOrNull(1) ?: "", datos.getOrNull(2)?.ifEmpty { null }, datos.getOrNull(3)?.ifEmpty { null })
        "favoritos" -> Screen.Favoritos
        "citas" -> Screen.MisCitas
        "agenda" -> Screen.AgendaConsultorio
        "cuenta" -> Screen.Acceso
        "chats" -> Screen.Conversaciones(
            medico = datos.getOrNull(1) == "true",
            hilo = datos.getOrNull(2)?.ifEmpty { null },
            soloPendientes = datos.getOrNull(3) == "true"
        )
        "altaAparicion" -> Screen.AltaAparicion(datos.getOrNull(1) == "true")
        "membresia" -> Screen.Membresia
        "urgencias" -> Screen.Emergencies
        "panel" -> Screen.PanelMedico
        "todoplaya" -> Screen.TodoPlaya
        else -> Screen.Home
    }
}
