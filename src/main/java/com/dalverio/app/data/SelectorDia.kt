package com.dalverio.app.data

import java.util.Calendar
import java.util.TimeZone

/**
 * Aritmética de días del selector de fecha. El selector expresa los días como
 * epoch UTC en medianoche; la app los maneja como medianoche local. Este objeto
 * convierte entre ambas formas conservando los campos de calendario.
 */
object SelectorDia {
    private val utc: TimeZone = TimeZone.getTimeZone("UTC")

    /** Minutos que ofrece el selector de hora: cuartos de hora. */
    val MINUTOS: List<Int> = listOf(0, 15, 30, 45)

    /** Un calendario en [zona] situado en el instante [ms]. */
    private fun fecha(ms: Long, zona: TimeZone): Calendar =
        Calendar.getInstance(zona).apply { timeInMillis = ms }

    /** Un día del selector (medianoche UTC) como la medianoche de esa fecha en [zona]. */
    fun aDiaLocal(utcMs: Long, zona: TimeZone): Long {
        // Fields are read in UTC because a picker day at 00:00 UTC is the previous evening west of
        // UTC: 1 March becomes 28 February 19:00 at UTC-5.
        val f = fecha(utcMs, utc)
        return Calendar.getInstance(zona).apply {
            // clear() drops the current time and milliseconds that getInstance sets; set() alone
            // would leave those milliseconds behind.
            clear()
            set(f[Calendar.YEAR], f[Calendar.MONTH], f[Calendar.DAY_OF_MONTH], 0, 0, 0)
        }.timeInMillis
    }

    /** Conversión inversa: un día en [zona] como la medianoche UTC de esa fecha. */
    fun aSelector(diaLocalMs: Long, zona: TimeZone): Long {
        // Read in zona so the local date, not its UTC instant, picks the picker day.
        val f = fecha(diaLocalMs, zona)
        return Calendar.getInstance(utc).apply {
            clear()
            set(f[Calendar.YEAR], f[Calendar.MONTH], f[Calendar.DAY_OF_MONTH], 0, 0, 0)
        }.timeInMillis
    }

    /**
     * Un día se puede elegir si no es anterior a hoy y, cuando [conHorario] está
     * activo, si [horarioEnDia] lo acepta.
     */
    fun permitido(
        diaLocalMs: Long,
        hoyMs: Long,
        conHorario: Boolean,
        horarioEnDia: (Long) -> Boolean,
    ): Boolean = diaLocalMs >= hoyMs && (!conHorario || horarioEnDia(diaLocalMs))

    /** La hora como texto con dos dígitos por campo: `"18:05"`. */
    fun horaTexto(hora: Int, minuto: Int): String = String.format("%02d:%02d", hora, minuto)
}
