package com.dalverio.app.data

import java.text.Normalizer

/** Búsqueda de texto en chats (ignora acentos y mayúsculas).
 *  Devuelve índices de mensaje y rangos para resaltar el match. */
object BusquedaChat {

    /** Normaliza: minúsculas y sin acentos (á→a, ñ→n). Mantiene
     *  1 carácter por letra para que los índices coincidan con el
     *  texto original. */
    private fun normalizar(texto: String): String =
        texto.map { c ->
            val nfd = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
            // NFD splits a letter like á into a base letter plus a combining accent; keeping only
            // the first char gives exactly one char per input char, so indices found in the
            // normalized text also hold in the original.
            nfd.first().lowercaseChar()
        }.joinToString("")

    /** Rangos [start, end) donde `consulta` aparece en `texto`. */
    fun rangos(texto: String, consulta: String): List<IntRange> {
        val q = normalizar(consulta.trim())
        // A blank query yields no ranges, so coincidencias returns an empty list for it.
        if (q.isEmpty()) return emptyList()
        val base = normalizar(texto)
        val resultado = mutableListOf<IntRange>()
        var idx = base.indexOf(q)
        while (idx >= 0) {
            resultado += idx until (idx + q.length)
            // The search resumes after each match, so overlapping hits are not reported: "aaa"
            // searched for "aa" gives only 0 until 2.
            idx = base.indexOf(q, idx + q.length)
        }
        return resultado
    }

    /** Índices (en el orden de `textos`) de los textos que contienen la
     *  consulta. */
    fun coincidencias(textos: List<String>, consulta: String): List<Int> =
        textos.indices.filter { rangos(textos[it], consulta).isNotEmpty() }

    /** Siguiente / anterior circular dentro de [0, total). */
    fun siguiente(actual: Int, total: Int): Int =
        if (total <= 0) 0 else (actual + 1) % total

    /**
     * Adding total before % avoids a negative result: anterior(0, 3) = (0 - 1 + 3) % 3 = 2.
     */
    fun anterior(actual: Int, total: Int): Int =
        if (total <= 0) 0 else (actual - 1 + total) % total
}
