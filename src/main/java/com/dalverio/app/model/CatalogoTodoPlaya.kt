/*
 * Holds one fixed, ordered list of ten business category labels, shared as a single object.
 */
package com.dalverio.app.model

/**
 * Categorías de negocios de "Todo Playa".
 */
object CatalogoTodoPlaya {
    /**
     * Typed as a read-only List, so callers cannot change it through this property.
     */
    val categorias: List<String> = listOf(
        "Restaurantes y cafés",
        "Belleza y barbería",
        "Gimnasios y deporte",
        "Tiendas",
        "Servicios",
        "Hospedaje",
        "Tours y actividades",
        "Mascotas",
        "Educación",
        "Eventos",
    )
}
