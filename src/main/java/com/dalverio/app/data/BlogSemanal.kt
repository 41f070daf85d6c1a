/*
 * Holds two fixed lists, health tips and blog notes, each built from string resource IDs that the
 * caller resolves to text. Notes are looked up by their string id.
 */
package com.dalverio.app.data

import com.dalverio.app.R

/**
 * Contenido editorial estable, como recursos `@StringRes`.
 */
object BlogSemanal {
    val tips: List<TipSalud> = listOf(
        TipSalud(R.string.tip_agua_titulo, R.string.tip_agua_texto),
        TipSalud(R.string.tip_dengue_titulo, R.string.tip_dengue_texto),
        TipSalud(R.string.tip_sol_titulo, R.string.tip_sol_texto),
        TipSalud(R.string.tip_lab_titulo, R.string.tip_lab_texto),
    )

    val notas: List<NotaBlog> = listOf(
        NotaBlog(
            id = "calor",
            cuando = R.string.blog_calor_cuando,
            titulo = R.string.blog_calor_titulo,
            resumen = R.string.blog_calor_resumen,
            cuerpo = R.string.blog_calor_cuerpo,
        ),
        NotaBlog(
            id = "dengue",
            cuando = R.string.blog_dengue_cuando,
            titulo = R.string.blog_dengue_titulo,
            resumen = R.string.blog_dengue_resumen,
            cuerpo = R.string.blog_dengue_cuerpo,
        ),
        NotaBlog(
            id = "laboratorio",
            cuando = R.string.blog_lab_cuando,
            titulo = R.string.blog_lab_titulo,
            resumen = R.string.blog_lab_resumen,
            cuerpo = R.string.blog_lab_cuerpo,
        ),
    )

    /**
     * An unknown id falls back to the first note, "calor", instead of failing. first() would throw
     * only if notas were empty, and this fixed list is not.
     */
    fun nota(id: String): NotaBlog = notas.firstOrNull { it.id == id } ?: notas.first()
}
