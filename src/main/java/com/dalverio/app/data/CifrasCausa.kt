package com.dalverio.app.data

/**
 * Resalta cifras y porcentajes en el texto de las causas.
 */
object CifrasCausa {

    // Números seguidos de un porcentaje o de "mujeres"/"women".
    private val patron = Regex("""\d[\d\u00a0,]*(?:\u00a0%|%| mujeres| women)""")

    /** Rangos de los fragmentos a resaltar. */
    fun rangos(texto: String): List<IntRange> =
        patron.findAll(texto).map { it.range }.toList()
}
