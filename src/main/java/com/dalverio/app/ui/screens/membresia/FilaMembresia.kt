package com.dalverio.app.ui.screens.membresia

/** Fila de membresía: etiqueta y su valor como texto. */
data class FilaMembresia(
    val etiqueta: EtiquetaFila,
    val valor: String,
)
