/*
 * Tests AgendarLogica's scheduling helpers against fixed instants on a Monday in the Cancún zone.
 * It covers free slots with a pause, the current time and booked or cancelled appointments, the
 * days that have a schedule (day 0 is Monday), and the recent-patients list with its filtering,
 * order and names. The small helpers build instants and minimal Cita and Conversacion values.
 */
package com.dalverio.app.data

import com.dalverio.app.model.HorarioBloque
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AgendarLogicaTest {
    /**
     * A fixed zone keeps every expected instant independent of the machine's default zone.
     */
    private val zona = TimeZone.getTimeZone("America/Cancun")

    /** Lunes 5 de enero de 2026 a [hora]:[min] en Cancún. */
    private fun lunes(hora: Int, min: Int = 0): Long = Calendar.getInstance(zona).apply {
        // clear() zeroes seconds and milliseconds, so the instants fall on exact minutes and can
        // be compared with equals.
        clear(); set(2026, Calendar.JANUARY, 5, hora, min)
    }.timeInMillis

    /**
     * Defaults: 30 minutes, state "agendada" and conversation "p_d"; cancelled states are passed
     * explicitly.
     */
    private fun cita(id: String, inicio: Long, dur: Int = 30, estado: String = "agendada", conv: String = "p_d", nombre: String = "") =
        Cita(id, "d", "Dr", conv, Date(inicio), dur, "consultorio", "", "", estado, nombre)

    private fun conv(id: String, paciente: String, nombre: String = "", actualizado: Long? = null) =
        Conversacion(id, "d", paciente, "Dr", nombre, "", actualizado?.let(::Date))

    @Test
    fun horasLibres_respetaPausaAhoraYCitasAgendadas() {
        // Trace: 30-minute slots from 09:00 to 12:00 give 9:00, 9:30, 10:00, 10:30, 11:00 and
        // 11:30. The current time of 9:10 drops 9:00, the pause drops 10:00 and 10:30, and
        // appointment a drops 11:00.
        val horario = listOf(HorarioBloque(listOf(0), "09:00", "12:00", "10:00", "11:00"))
        val citas = listOf(cita("a", lunes(11)), cita("b", lunes(11, 30), estado = "cancelada_paciente"))
        val libres = AgendarLogica.horasLibres(horario, lunes(0), zona, 30, citas, lunes(9, 10))
        // 09:00 ya pasó, 10:00–11:00 es pausa, 11:00 está ocupada; la cancelada no bloquea.
        assertEquals(listOf(lunes(9, 30), lunes(11, 30)), libres)
        // La cita que se mueve no choca consigo misma.
        assertTrue(lunes(11) in AgendarLogica.horasLibres(horario, lunes(0), zona, 30, citas, lunes(8), ignorarId = "a"))
        // Un martes sin bloque no da horas.
        assertTrue(AgendarLogica.horasLibres(horario, lunes(0) + 86_400_000L, zona, 30, emptyList(), 0L).isEmpty())
    }

    @Test
    fun diasConHorario_yTieneHorarioEnDia_usanLunesCero() {
        val horario = listOf(HorarioBloque(listOf(0, 2), "09:00", "12:00"))
        // From Monday 08:00 with days 0 and 2 and n = 3, the results are day starts at midnight:
        // this Monday, Wednesday and the next Monday.
        val dias = AgendarLogica.diasConHorario(horario, lunes(8), zona, n = 3)
        assertEquals(listOf(lunes(0), lunes(0) + 2 * 86_400_000L, lunes(0) + 7 * 86_400_000L), dias)
        // 23:00 still belongs to Monday in the given zone.
        assertTrue(AgendarLogica.tieneHorarioEnDia(horario, lunes(23), zona))
        assertFalse(AgendarLogica.tieneHorarioEnDia(horario, lunes(0) + 86_400_000L, zona))
    }

    @Test
    fun recientes_filtraOrdenaYNombra() {
        val conversaciones = listOf(
            conv("p1_d", "p1", "José Pérez", actualizado = lunes(8)),
            conv("p2_d", "p2", "", actualizado = lunes(7)),
            conv("otro", "p3", "Ana"),
        )
        val citas = listOf(cita("c", lunes(9), conv = "p2_d", nombre = "Ana Ruiz"))
        val todos = AgendarLogica.recientes(conversaciones, citas, "", lunes(10), "Paciente")
        // La cita ya empezada sube a p2; el id ajeno queda fuera; el nombre sale de la cita.
        assertEquals(listOf("Ana Ruiz", "José Pérez"), todos.map { it.nombre })
        // The query " jose " is trimmed and compared without accents or case, so it matches only
        // "José Pérez".
        assertEquals(listOf("José Pérez"), AgendarLogica.recientes(conversaciones, citas, " jose ", lunes(10), "Paciente").map { it.nombre })
        // A name shaped like an email address is replaced by the fallback text.
        assertEquals("Paciente", AgendarLogica.nombre(conv("x", "p", "a@b.com"), emptyList(), "Paciente"))
        // Every conversation's doctor here is "d", so asking for doctor "otro" preselects nothing.
        assertEquals(null, AgendarLogica.preseleccion(conversaciones, "p1_d", doctorId = "otro"))
    }
}
