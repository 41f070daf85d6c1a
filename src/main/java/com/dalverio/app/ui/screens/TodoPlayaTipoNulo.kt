package com.dalverio.app.ui.screens

/**
 * Ignores its argument, so every item gets the same null.
 */
internal class TodoPlayaTipoNulo {
    // Tipo de contenido por defecto: ninguno.
    val invoke: (Any?) -> Any? = { null }
}
