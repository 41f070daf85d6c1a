/*
 * Stateless scheduling helpers that choose a patient's display name, find a preselected
 * conversation, list recent patients and compute bookable slot times. recientes reuses nombre and
 * normalizar for filtering and ordering. Day-based functions turn a date into a weekday index
 * where Monday is 0, match it against each block's dias, and hand day bounds and overlap checks to
 * ConsultorioLogica.
 */
package com.dalverio.app.data

import com.dalverio.app.model.HorarioBloque
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object AgendarLogica {
    // Primer nombre no vacío: el de la conversación y luego los de sus citas, de la más reciente a la más antigua.
    fun nombre(
        conversacion: Conversacion,
        citas: List<Cita>,
        respaldo: String
    ): String =
        (listOf(conversacion.pacienteNombre) +
            citas
                .filter { it.conversacionId == conversacion.id }
                .sortedByDescending { it.inicio.time }
                .map { it.pacienteNombre })
            .asSequence()
            .map { ConsultorioLogica.nombrePaciente(it, "") }
            .firstOrNull { it.isNotEmpty() } ?: respaldo

    // Busca la conversación indicada, opcionalmente limitada al médico dado.
    fun preseleccion(
        conversaciones: List<Conversacion>,
        conversacionId: String?,
        doctorId: String? = null
    ): Conversacion? {
        // A null id means no selection; a null doctorId accepts any doctor.
        val id = conversacionId ?: return null
        return conversaciones.firstOrNull {
            it.id == id && (doctorId == null || it.doctorId == doctorId)
        }
    }

    // Pacientes con conversación propia, filtrados por nombre y ordenados por última actividad.
    fun recientes(
        conversaciones: List<Conversacion>,
        citas: List<Cita>,
        busqueda: String,
        ahoraMs: Long,
        respaldo: String
    ): List<PacienteReciente> {
        // An empty or blank search keeps every patient, since normalizing trims it to empty.
        val q = normalizar(busqueda)
        return conversaciones
            .filter {
                // Only ids of the exact form pacienteUid_doctorId pass, e.g. uid ab with doctor d1
                // needs id ab_d1; distinctBy keeps the first of repeated ids.
                it.pacienteUid.isNotBlank() &&
                    it.id == "${it.pacienteUid}_${it.doctorId}"
            }
            .distinctBy { it.id }
            .map { c ->
                val ultimaCita = citas
                    .filter { it.conversacionId == c.id && it.inicio.time <= ahoraMs }
                    .maxOfOrNull { it.inicio.time } ?: 0L
                // Activity is the later of the conversation update and its latest already-started
                // appointment; missing values count as 0, and ties sort by normalized name.
                val act = maxOf(c.actualizado?.time ?: 0L, ultimaCita)
                PacienteReciente(
                    conversacion = c,
                    nombre = nombre(c, citas, respaldo),
                    ultimaActividadMs = act
                )
            }
            .filter { q.isEmpty() || normalizar(it.nombre).contains(q) }
            .sortedWith(
                compareByDescending<PacienteReciente> { it.ultimaActividadMs }
                    .thenBy { normalizar(it.nombre) }
            )
    }

    // Horas libres del día según el horario de ese día de semana, posteriores a ahora y sin choque con citas.
    fun horasLibres(
        horario: List<HorarioBloque>,
        diaMs: Long,
        zona: TimeZone,
        duracionMin: Int,
        citas: List<Cita>,
        ahoraMs: Long,
        ignorarId: String? = null,
        pasoMin: Int = 30
    ): List<Long> {
        val dia = ConsultorioLogica.inicioDia(diaMs, zona)
        val c = Calendar.getInstance(zona).apply { timeInMillis = dia }
        // Maps Calendar's Sunday=1..Saturday=7 onto Monday=0..Sunday=6: Monday gives (2+5)%7=0,
        // Sunday gives (1+5)%7=6.
        val dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val bloques = horario.filter { dow in it.dias }

        data class Intervalo(val desde: Int, val hasta: Int)
        // Expects HH:mm text, so 09:30 becomes 570; a block with both pause bounds splits into two
        // intervals around the pause.
        fun hm(s: String): Int =
            s.substring(0, 2).toInt() * 60 + s.substring(3, 5).toInt()
        val intervalos = bloques.flatMap { b ->
            if (b.pausaDesde != null && b.pausaHasta != null) listOf(
                Intervalo(hm(b.desde), hm(b.pausaDesde)),
                Intervalo(hm(b.pausaHasta), hm(b.hasta))
            ) else listOf(Intervalo(hm(b.desde), hm(b.hasta)))
        }
        // Steps by pasoMin from each interval start while the full duration still fits:
        // 09:00-10:00 with 30-minute steps and duration yields 09:00 and 09:30. Duplicate minutes
        // from overlapping blocks merge, and a time survives only if strictly after now and
        // seEmpalma, given ignorarId, reports no clash.
        return intervalos
            .flatMap { iv ->
                generateSequence(iv.desde) { it + pasoMin }
                    .takeWhile { it + duracionMin <= iv.hasta }
                    .toList()
            }
            .distinct()
            .sorted()
            .map { min ->
                (c.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, min / 60)
                    set(Calendar.MINUTE, min % 60)
                }.timeInMillis
            }
            .filter { it > ahoraMs && !ConsultorioLogica.seEmpalma(citas, it, duracionMin, ignorarId) }
    }

    // Primeros n días, dentro de los próximos 21, que tienen horario de trabajo.
    fun diasConHorario(
        horario: List<HorarioBloque>,
        ahoraMs: Long,
        zona: TimeZone,
        n: Int = 7
    ): List<Long> =
        ConsultorioLogica.diasDesde(ahoraMs, 21, zona)
            .filter { d ->
                val c = Calendar.getInstance(zona).apply { timeInMillis = d }
                // Same Monday-based index as horasLibres; fewer than n days come back when the 21
                // days hold too few working days.
                val dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
                horario.any { dow in it.dias }
            }
            .take(n)

    /**
     * Checks only the weekday against each block's dias, not hours or pauses.
     */
    fun tieneHorarioEnDia(
        horario: List<HorarioBloque>,
        diaMs: Long,
        zona: TimeZone
    ): Boolean {
        val c = Calendar.getInstance(zona).apply { timeInMillis = diaMs }
        val dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
        return horario.any { dow in it.dias }
    }

    /**
     * Trims, lowercases in the root locale, decomposes to NFD and strips combining marks, so "
     * Éxito " becomes "exito".
     */
    fun normalizar(texto: String): String =
        Normalizer.normalize(texto.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
}
