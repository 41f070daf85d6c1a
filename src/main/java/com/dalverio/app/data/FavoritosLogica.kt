package com.dalverio.app.data

import com.dalverio.app.model.Doctor

/**
 * Lógica pura (sin Android/Firebase) de los favoritos del usuario: mismo id no se
 * liga dos veces, nunca un id vacío, y un fallo de guardado se revierte sin dejar
 * la estrella engañosa.
 */
object FavoritosLogica {

    /** Campo del perfil de usuario donde vive el set de ids ligados. */
    const val CAMPO = "favoritos"

    /** Alterna el id: si ya está lo quita, si no lo agrega. Un id vacío no cambia nada. */
    fun alternar(actual: Set<String>, id: String): Set<String> = when {
        // isBlank also rejects whitespace-only ids, matching idsDe, which drops them after
        // trimming.
        id.isBlank() -> actual
        // Returns a new set and leaves actual untouched. Whether the id was present is the
        // agregado flag that revertir needs.
        actual.contains(id) -> actual - id
        else -> actual + id
    }

    /**
     * Revierte [alternar] cuando el guardado falló: si el intento agregó el id (estaba
     * ausente), sale el id; si lo quitó, regresa.
     */
    fun revertir(actual: Set<String>, id: String, agregado: Boolean): Set<String> =
        if (agregado) actual - id else actual + id

    /** Publicados ligados ⇒ mostrados. Los ids sin publicado asociado no se inventan como doctor. */
    fun guardados(publicados: List<Doctor>, ids: Set<String>): List<Doctor> =
        publicados.filter { it.id in ids }

    /** Sin ligados de ninguna fuente ⇒ el placeholder. */
    fun vacio(guardados: List<Doctor>, seguimiento: List<Doctor>): Boolean =
        guardados.isEmpty() && seguimiento.isEmpty()

    /**
     * Normaliza el campo leído (puede faltar, venir nulo o con basura):
     * conserva solo ids de texto no vacíos, recortados.
     */
    fun idsDe(valor: Any?): Set<String> =
        (valor as? List<*>)
            ?.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotBlank) }
            ?.toSet()
            .orEmpty()
}
