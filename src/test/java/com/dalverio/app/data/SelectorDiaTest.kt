/*
 * Checks how SelectorDia maps UTC picker midnights to and from Cancún local midnights, which days
 * may be picked, and how hours are formatted.
 */
package com.dalverio.app.data

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SelectorDiaTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private val cancun = TimeZone.getTimeZone("America/Cancun")

    private fun medianoche(zona: TimeZone, dia: Int) = Calendar.getInstance(zona).apply {
        clear(); set(2026, Calendar.MARCH, dia)
    }.timeInMillis

    @Test
    fun conversionConservaLaFechaDeCalendario() {
        // 1 de marzo 00:00 UTC es el 28 de febrero por la tarde en Cancún: debe quedar el 1 de marzo local.
        assertEquals(medianoche(cancun, 1), SelectorDia.aDiaLocal(medianoche(utc, 1), cancun))
        // Cancún midnight plus 23 hours is still March 1 locally, so aSelector must return March 1
        // 00:00 UTC.
        assertEquals(medianoche(utc, 1), SelectorDia.aSelector(medianoche(cancun, 1) + 23 * 3_600_000L, cancun))
    }

    @Test
    fun permitidoYHoraTexto() {
        val hoy = medianoche(cancun, 10)
        // A past day is refused even when the predicate accepts. For today, conHorario false
        // allows it whatever the predicate says, while conHorario true lets the predicate's false
        // refuse it.
        assertFalse(SelectorDia.permitido(hoy - 1, hoy, conHorario = false) { true })
        assertTrue(SelectorDia.permitido(hoy, hoy, conHorario = false) { false })
        assertFalse(SelectorDia.permitido(hoy, hoy, conHorario = true) { false })
        assertEquals("08:05", SelectorDia.horaTexto(8, 5))
    }
}
