/*
 * Checks the pure rules for whom a consultation is for, with no Android or Firestore involved.
 * validarConsultaOtra lists every failing field, and consultaOtra builds a trimmed ConsultaPara or
 * null. ConsultaPara.desdeMapa rebuilds a value from a stored map only when that map is exactly
 * right.
 */
package com.dalverio.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsultaParaTest {
    /**
     * Builds a complete, valid map for another person; each pair in cambios replaces or adds one
     * key, because Map plus a pair overrides an existing key.
     */
    private fun mapaOtra(vararg cambios: Pair<String, Any?>) = mapOf(
        "tipo" to "otra", "nombre" to "Ana", "edad" to 7L, "parentesco" to "hijo",
        "confirmaTercero" to true, "versionTexto" to VERSION_TEXTO_CONSULTA_OTRA, "fecha" to null,
    ) + cambios

    @Test
    fun validarConsultaOtra_senalaCadaDatoQueFalta() {
        // With every field wrong, all four errors come back in field order: a trimmed one-letter
        // name, age 121, parentesco primo and the box left unchecked.
        assertEquals(
            listOf(ErrorConsultaPara.NOMBRE, ErrorConsultaPara.EDAD, ErrorConsultaPara.PARENTESCO, ErrorConsultaPara.CASILLA),
            validarConsultaOtra(" A ", "121", "primo", false),
        )
        assertEquals(listOf(ErrorConsultaPara.EDAD), validarConsultaOtra("Ana", "7a", "hijo", true))
        // "007" is accepted as the age, and otro is an accepted parentesco.
        assertTrue(validarConsultaOtra("Ana", "007", "otro", true).isEmpty())
        // Name and age are trimmed before the value is built.
        assertEquals(ConsultaPara("otra", "Ana", 7, "hijo"), consultaOtra(" Ana ", " 7 ", "hijo", true))
        // A null parentesco yields null instead of a value.
        assertNull(consultaOtra("Ana", "7", null, true))
    }

    @Test
    fun desdeMapa_aceptaSoloMapasCompletosYConfirmados() {
        assertEquals(ConsultaPara.YO, ConsultaPara.desdeMapa(mapOf("tipo" to "yo")))
        assertNull(ConsultaPara.desdeMapa(mapOf("tipo" to "yo", "nombre" to "x")))
        assertEquals(ConsultaPara("otra", "Ana", 7, "hijo"), ConsultaPara.desdeMapa(mapaOtra()))
        // confirmaTercero given as the string "true" is rejected, because only a real boolean
        // counts.
        assertNull(ConsultaPara.desdeMapa(mapaOtra("confirmaTercero" to "true")))
        assertNull(ConsultaPara.desdeMapa(mapaOtra("versionTexto" to "v0")))
        // Any key outside the expected set makes the whole map invalid.
        assertNull(ConsultaPara.desdeMapa(mapaOtra("extra" to 1)))
        assertNull(ConsultaPara.desdeMapa(mapaOtra("parentesco" to "vecino")))
        // For tipo yo, mismosDatos treats a differing nombre as the same data.
        assertTrue(ConsultaPara.YO.mismosDatos(ConsultaPara("yo", "x")))
    }
}
