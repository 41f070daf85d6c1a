/*
 * Holds the cause screen's helpers: the gallery images, a check on the visit link, and the hero
 * image's parallax offset and zoom.
 */
package com.dalverio.app.ui.screens

import com.dalverio.app.R

object CausaLogica {
    /** Vacía: `visitarDisponible` devuelve false para ella. */
    const val URL_FUNDACION = ""

    val GALERIA = listOf(
        R.drawable.causa_galeria_1,
        R.drawable.causa_galeria_2,
        R.drawable.causa_galeria_3,
        R.drawable.causa_galeria_4,
    )

    private const val PARALLAX_FACTOR = 0.5f
    private const val ZOOM_MAX = 0.10f

    fun visitarDisponible(url: String): Boolean =
        url.isNotBlank() && (url.startsWith("https://") || url.startsWith("http://"))

    /** Devuelve Pair(traslación en px, escala). Con movimiento reducido no hay parallax. */
    fun parallax(scrollPx: Int, alturaHeroPx: Float, reducido: Boolean): Pair<Float, Float> {
        // A hero height of zero or less would break the progress division, so this case also
        // returns no offset and scale 1.
        if (reducido || alturaHeroPx <= 0f) return Pair(0f, 1f)
        val traslacion = scrollPx * PARALLAX_FACTOR
        // For example, scrollPx 300 with a height of 600 gives a 150 px shift, a progress of 0.5
        // and a scale of 1.05. The scale tops out at 1.10.
        val progreso = (scrollPx / alturaHeroPx).coerceIn(0f, 1f)
        return Pair(traslacion, 1f + ZOOM_MAX * progreso)
    }

    /**
     * Only an exact 0 counts as reduced motion. A value such as 0.5 still runs the parallax.
     */
    fun movimientoReducido(escalaAnimador: Float): Boolean = escalaAnimador == 0f
}
