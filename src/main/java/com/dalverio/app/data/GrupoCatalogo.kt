package com.dalverio.app.data

// Grupo del catálogo: id, título y texto descriptivo.
data class GrupoCatalogo(
    val id: String,
    val titulo: String,
    val texto: String,
)
