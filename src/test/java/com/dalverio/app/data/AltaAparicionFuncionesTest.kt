/*
 * Checks pure helpers behind the sign-up form: phone numbers reduced to ten digits, links given a
 * scheme only when they lack one, a promotion expiry that lasts to the end of its day, and the
 * text ranges to highlight.
 */
package com.dalverio.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class AltaAparicionFuncionesTest {

    @Test
    fun telefonoAltaDejaDiezDigitosSinLada52() {
        // Trace: "+52 55 1234 5678" has 12 digits, 525512345678; dropping the leading 52 leaves
        // 5512345678.
        assertEquals("5512345678", telefonoAlta("+52 55 1234 5678"))
        assertEquals("9841234567", telefonoAlta("(984) 123-4567"))
    }

    @Test
    fun normalizarEnlaceAltaAgregaHttpsSoloCuandoFalta() {
        assertEquals("https://tienda.mx", normalizarEnlaceAlta(" tienda.mx "))
        assertEquals("http://tienda.mx", normalizarEnlaceAlta("http://tienda.mx"))
        assertEquals("", normalizarEnlaceAlta("  "))
    }

    @Test
    fun vigenciaPromoDuraHastaElFinDelDia() {
        // Both the result and this Calendar use the default zone, so the fields read back as
        // 23:59:59 on the given day.
        val fin = Calendar.getInstance().apply { time = vigenciaPromo("2030-01-31")!!.toDate() }
        assertEquals(listOf(2030, Calendar.JANUARY, 31, 23, 59, 59), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).map(fin::get))
        assertNull(vigenciaPromo(" "))
        // Una fecha imposible no se corre al mes siguiente.
        assertTrue(runCatching { vigenciaPromo("2030-02-30") }.isFailure)
    }

    @Test
    fun cifrasCausaResaltaPorcentajesYMujeres() {
        val texto = "Hasta 40% menos; 1 de 8 mujeres en 2024"
        // The ranges are IntRanges applied with substring; "1 de 8 mujeres" yields only "8
        // mujeres", and the bare number 2024 is not matched.
        assertEquals(listOf("40%", "8 mujeres"), CifrasCausa.rangos(texto).map { texto.substring(it) })
    }
}
