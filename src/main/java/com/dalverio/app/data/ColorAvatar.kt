package com.dalverio.app.data

/**
 * Color estable de un nombre para los avatares con inicial: `hashCode` del nombre recortado y en
 * minúsculas, reducido a la paleta. El mismo nombre pinta siempre el mismo color.
 */
object ColorAvatar {

    /** Tamaño de la paleta. */
    const val PALETA = 5

    fun indice(nombre: String): Int {
        val base = nombre.trim().lowercase()
        if (base.isEmpty()) return 0
        // floorMod keeps the index in 0..4 even for a negative hashCode: -7 gives 3.
        return Math.floorMod(base.hashCode(), PALETA)
    }
}
