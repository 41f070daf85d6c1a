package com.dalverio.app.model

/**
 * Lectura, validación y formato de los bloques de horario ([HorarioBloque]),
 * además del texto libre heredado.
 */
object HorarioFormato {

    private val HORA = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    /**
     * Interpreta el horario guardado en Firestore. Es estricto: si cualquier
     * fila o día tiene un formato inesperado, o el conjunto no es válido, se
     * descarta el horario entero.
     */
    fun desdeFirestore(valor: Any?): List<HorarioBloque> {
        val filas = valor as? List<*> ?: return emptyList()
        // Más de 7 bloques no es un horario válido: se ignora.
        if (filas.isEmpty() || filas.size > 7) return emptyList()
        val bloques = filas.map { fila ->
            val elemento = fila as? Map<*, *> ?: return emptyList()
            val dias = (elemento["dias"] as? List<*>)?.map { d ->
                val numero = (d as? Number)?.toDouble() ?: return emptyList()
                if (numero.isInfinite() || numero.isNaN()) return emptyList()
                val entero = numero.toInt()
                // Rejects fractional days: 2.5 truncates to 2, and 2.0 != 2.5. Values beyond the
                // Int range saturate and fail the same way.
                if (numero != entero.toDouble()) return emptyList()
                entero
            }?.distinct()?.sorted() ?: return emptyList()
            HorarioBloque(
                dias = dias,
                desde = elemento["desde"]?.toString().orEmpty(),
                hasta = elemento["hasta"]?.toString().orEmpty(),
                pausaDesde = elemento["pausaDesde"]?.toString(),
                pausaHasta = elemento["pausaHasta"]?.toString(),
            )
        }
        // One invalid or overlapping block discards the whole schedule.
        return if (sonValidos(bloques)) bloques else emptyList()
    }

    /** Tramos de trabajo de un bloque: uno, o dos si tiene pausa. */
    private fun tramos(b: HorarioBloque): List<Pair<String, String>> =
        if (b.pausaDesde != null && b.pausaHasta != null) {
            // The pause is left out, so another block on the same day may fill it.
            listOf(b.desde to b.pausaDesde, b.pausaHasta to b.hasta)
        } else {
            listOf(b.desde to b.hasta)
        }

    private fun haySolapamientos(bloques: List<HorarioBloque>): Boolean {
        for (i in bloques.indices) {
            for (j in i + 1 until bloques.size) {
                val a = bloques[i]
                val b = bloques[j]
                if (a.dias.none { it in b.dias }) continue
                for ((desdeA, hastaA) in tramos(a)) {
                    for ((desdeB, hastaB) in tramos(b)) {
                        // Ranges are half-open, so a stretch ending at 12:00 and another starting
                        // at 12:00 do not overlap.
                        if (desdeA < hastaB && desdeB < hastaA) return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Valida el horario entero: entre 1 y 7 bloques, todos válidos y sin
     * solaparse a la misma hora en un mismo día.
     */
    fun sonValidos(bloques: List<HorarioBloque>): Boolean =
        bloques.size in 1..7 &&
            bloques.all { esValido(it) } &&
            !haySolapamientos(bloques)

    fun esValido(b: HorarioBloque): Boolean {
        // Sin ningún día no hay bloque posible.
        if (b.dias.isEmpty()) return false
        if (b.dias.any { it < 0 || it > 6 }) return false
        // Two-digit hours and minutes make text order match time order, so the later checks
        // compare strings.
        if (!HORA.matches(b.desde) || !HORA.matches(b.hasta)) return false
        // Las horas "HH:mm" se comparan como texto.
        if (b.desde >= b.hasta) return false
        if (b.pausaDesde == null && b.pausaHasta == null) return true
        // A block with only one pause end set is invalid.
        if (b.pausaDesde == null || b.pausaHasta == null) return false
        return HORA.matches(b.pausaDesde) && HORA.matches(b.pausaHasta) &&
            b.desde < b.pausaDesde && b.pausaDesde < b.pausaHasta && b.pausaHasta < b.hasta
    }

    /**
     * `nombresDias` se indexa con los números de [HorarioBloque.dias]. Los
     * conectores se reciben como parámetros.
     */
    fun lineas(
        bloques: List<HorarioBloque>,
        nombresDias: List<String>,
        hastaDia: String,
        y: String,
    ): List<String> = bloques.map { b ->
        val d = b.dias
        val nombreDia = when {
            // Three or more consecutive days print as a range, e.g. [0, 1, 2] prints as the first
            // name, hastaDia, then the last name. Two days are joined with y.
            d.size > 2 && d.zipWithNext().all { (anterior, actual) -> actual == anterior + 1 } -> {
                "${nombresDias[d.first()]} $hastaDia ${nombresDias[d.last()]}"
            }
            d.size == 1 -> nombresDias[d.first()]
            else -> d.dropLast(1).joinToString(", ") { nombresDias[it] } +
                " $y ${nombresDias[d.last()]}"
        }
        // The pause is printed only when both ends are set.
        val hora = if (b.pausaDesde != null && b.pausaHasta != null) {
            "${b.desde} – ${b.pausaDesde} $y ${b.pausaHasta} – ${b.hasta}"
        } else {
            "${b.desde} – ${b.hasta}"
        }
        "$nombreDia $hora"
    }

    /**
     * Descompone el texto heredado en tramos separados por `;`, con los
     * espacios normalizados y sin tramos vacíos.
     */
    fun lineasTexto(texto: String): List<String> =
        texto.split(';')
            .map { it.trim() }
            .map { it.replace(Regex("\\s+"), " ") }
            .filter { it.isNotBlank() }
}
