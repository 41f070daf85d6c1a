package com.dalverio.app.data

import com.dalverio.app.model.MedicalCategory

/** Una categoría del catálogo.
 *
 *  - `id` y `nombre` identifican a la categoría.
 *  - `grupo` dice a qué grupo del catálogo pertenece.
 *  - `tipoFicha` decide si se ve como cita o como consulta.
 *  - `icono` es el nombre del icono.
 *  - `etiquetas` son las especialidades o servicios de la categoría.
 */
data class CategoriaCatalogo(
    val id: String,
    val nombre: String,
    val grupo: String,
    val tipoFicha: String,
    val icono: String,
    val etiquetas: List<String>
) {
    /** La categoría como MedicalCategory, con su `id`, nombre e icono. */
    fun aMedical() = MedicalCategory(id, nombre, icono)
}
