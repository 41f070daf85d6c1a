/*
 * Checks FavoritosLogica, pure set logic over doctor ids: toggling an id in or out, undoing that
 * toggle, reading ids from an untyped stored value, and picking the matching doctors from a
 * published list.
 */
package com.dalverio.app.data

import com.dalverio.app.model.Doctor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FavoritosLogicaTest {
    @Test fun alternarYRevertirDejanElConjuntoComoEstaba() {
        val agregado = FavoritosLogica.alternar(setOf("a"), "b")
        assertEquals(setOf("a", "b"), agregado)
        // revertir undoes an alternar: with agregado true it removes the id again, and with false
        // it puts the id back.
        assertEquals(setOf("a"), FavoritosLogica.revertir(agregado, "b", agregado = true))
        val quitado = FavoritosLogica.alternar(setOf("a", "b"), "a")
        assertEquals(setOf("b"), quitado)
        assertEquals(setOf("a", "b"), FavoritosLogica.revertir(quitado, "a", agregado = false))
        // A blank id leaves the set unchanged.
        assertEquals(setOf("a"), FavoritosLogica.alternar(setOf("a"), " "))
    }

    @Test fun idsLeidosYGuardados() {
        // Entries are trimmed, and blanks, nulls and duplicates drop out.
        assertEquals(setOf("a", "b"), FavoritosLogica.idsDe(listOf(" a ", "b", "", null, "a")))
        // A value that is not a list yields an empty set.
        assertEquals(emptySet<String>(), FavoritosLogica.idsDe("a"))
        val publicados = listOf("a", "b").map { Doctor(it, it, "", "", "", 0.0, 0, 0.0, 0, null) }
        // Only ids with a published doctor come back; zz has none.
        assertEquals(listOf("b"), FavoritosLogica.guardados(publicados, setOf("b", "zz")).map { it.id })
        // vacio is true with both lists empty and false once the second list holds doctors.
        assertTrue(FavoritosLogica.vacio(emptyList(), emptyList()))
        assertFalse(FavoritosLogica.vacio(emptyList(), publicados))
    }
}
