package com.dalverio.app.model

/** Categoría del directorio tal como la muestra Home: id, nombre visible y nombre del icono. */
data class MedicalCategory(
    val id: String,
    val name: String,
    val iconName: String,
)
