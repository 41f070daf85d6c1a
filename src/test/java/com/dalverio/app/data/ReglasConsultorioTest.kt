/*
 * Tests the doctor-side rules that need no Firestore. RolLogica.resolver picks the app mode,
 * ConsultorioLogica.acceso decides access, and EstadoAccesoConsultorio merges the answers.
 * AgendarLogica and ConsultorioLogica compute free slots and overlaps. Times are epoch
 * milliseconds offset from a day start in a fixed zone, so the slot arithmetic does not depend on
 * where the test runs.
 */
package com.dalverio.app.data

import com.dalverio.app.model.HorarioBloque
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.TimeZone

/** Reglas puras del lado del médico: rol, acceso al consultorio, horas libres y empalmes. */
class ReglasConsultorioTest {
    /**
     * A fixed zone, so day starts and slot hours are the same on every machine.
     */
    private val zona = TimeZone.getTimeZone("America/Cancun")

    @Test
    fun resolverDaElModoSegunSesionConsultorioLecturaYCache() {
        // Without a session the result is PACIENTE, even with a consultorio and a cache.
        assertEquals(RolResuelto(ModoApp.PACIENTE, null), RolLogica.resolver(false, "c1", ConsultaRol.LISTA, "c1"))
        // A known consultorio gives MEDICO even while the lookup is pending.
        assertEquals(RolResuelto(ModoApp.MEDICO, "c1"), RolLogica.resolver(true, "c1", ConsultaRol.PENDIENTE, null))
        // Once the lookup is LISTA with no consultorio, the cached id is ignored.
        assertEquals(RolResuelto(ModoApp.PACIENTE, null), RolLogica.resolver(true, null, ConsultaRol.LISTA, "c1"))
        // While the lookup is pending, a cached id keeps MEDICO mode with that id.
        assertEquals(RolResuelto(ModoApp.MEDICO, "c9"), RolLogica.resolver(true, null, ConsultaRol.PENDIENTE, "c9"))
        // An empty cache means a known patient, a null cache means unknown and gives CARGANDO, and
        // a failed lookup falls back to PACIENTE.
        assertEquals(RolResuelto(ModoApp.PACIENTE, null), RolLogica.resolver(true, null, ConsultaRol.PENDIENTE, ""))
        assertEquals(RolResuelto(ModoApp.CARGANDO, null), RolLogica.resolver(true, null, ConsultaRol.PENDIENTE, null))
        assertEquals(RolResuelto(ModoApp.PACIENTE, null), RolLogica.resolver(true, null, ConsultaRol.FALLO, null))
        // null is cached as the empty string, the value that reads back as patient.
        assertEquals("", RolLogica.valorCache(null))
    }

    @Test
    fun accesoDistingueDuenoEquipoYNinguno() {
        val ninguno = ConsultorioLogica.Acceso(ConsultorioLogica.Rol.NINGUNO, null)
        // No uid, or the first flag set, gives NINGUNO; with the second flag the uid owns its own
        // consultorio; otherwise the third flag grants team access to the given id, unless that id
        // is the user's own uid.
        assertEquals(ninguno, ConsultorioLogica.acceso(null, false, true, true, "d1"))
        assertEquals(ninguno, ConsultorioLogica.acceso("u1", true, true, true, "d1"))
        assertEquals(ConsultorioLogica.Acceso(ConsultorioLogica.Rol.DUENO, "u1"), ConsultorioLogica.acceso("u1", false, true, true, "d1"))
        assertEquals(ConsultorioLogica.Acceso(ConsultorioLogica.Rol.EQUIPO, "d1"), ConsultorioLogica.acceso("u1", false, false, true, "d1"))
        assertEquals(ninguno, ConsultorioLogica.acceso("u1", false, false, false, "d1"))
        assertEquals(ninguno, ConsultorioLogica.acceso("u1", false, false, true, "u1"))
        // Las respuestas pueden llegar en cualquier orden sin borrarse entre sí.
        val estado = EstadoAccesoConsultorio("u1", correoVerificado = true)
        // All three calls act on the same estado: after conInvitacion records d1, conFicha(false)
        // still reports d1 and conFicha(true) switches to the user's own uid.
        assertEquals("d1", estado.conInvitacion("d1").consultorioId)
        assertEquals("d1", estado.conFicha(false).consultorioId)
        assertEquals("u1", estado.conFicha(true).consultorioId)
    }

    @Test
    fun horasLibresSiguenElHorarioYEvitanEmpalmes() {
        // Un lunes futuro en la zona del consultorio, con horario de 9:00 a 11:00 (pausa 10:00–10:30).
        val lunes = ConsultorioLogica.diasLunesASabado(System.currentTimeMillis() + 7 * 86_400_000L, zona)[0]
        // Day index 0 is the first day that diasLunesASabado returns; the block is 9:00–11:00 with
        // a pause from 10:00 to 10:30.
        val horario = listOf(HorarioBloque(dias = listOf(0), desde = "09:00", hasta = "11:00", pausaDesde = "10:00", pausaHasta = "10:30"))
        // An offset from the day start, for example hora(9, 30) = lunes + 9 × 3,600,000 + 30 ×
        // 60,000.
        val hora = { h: Int, m: Int -> lunes + h * 3_600_000L + m * 60_000L }
        val cita = Cita("c1", "d", "", "p_d", Date(hora(9, 30)), 30, "consultorio", "", "", "agendada")
        // The 30-minute candidates are 9:00, 9:30, 10:00 and 10:30; the cita takes 9:30 and the
        // pause takes 10:00, which leaves 9:00 and 10:30.
        assertEquals(listOf(hora(9, 0), hora(10, 30)), AgendarLogica.horasLibres(horario, lunes, zona, 30, listOf(cita), 0L))
        // ignorarId frees the slot of the cita being moved, so 9:30 returns.
        assertEquals(listOf(hora(9, 0), hora(9, 30), hora(10, 30)), AgendarLogica.horasLibres(horario, lunes, zona, 30, listOf(cita), 0L, ignorarId = "c1"))
        // The next day has no block, so there are no slots.
        assertEquals(emptyList<Long>(), AgendarLogica.horasLibres(horario, lunes + 86_400_000L, zona, 30, emptyList(), 0L))
        // Every day that diasConHorario returns has a block in the horario.
        assertTrue(AgendarLogica.diasConHorario(horario, System.currentTimeMillis(), zona, 2).all { AgendarLogica.tieneHorarioEnDia(horario, it, zona) })
        // Rangos semiabiertos: termina a las 10:00, no choca con una que empieza a las 10:00.
        assertTrue(ConsultorioLogica.seEmpalma(listOf(cita), hora(9, 45), 30))
        assertFalse(ConsultorioLogica.seEmpalma(listOf(cita), hora(10, 0), 30))
        // A cancelled cita no longer blocks 9:45.
        assertFalse(ConsultorioLogica.seEmpalma(listOf(cita.copy(estado = "cancelada_paciente")), hora(9, 45), 30))
    }
}
