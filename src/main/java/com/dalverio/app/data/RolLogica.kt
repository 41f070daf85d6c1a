package com.dalverio.app.data

/**
 * Lógica pura de resolución de rol (PACIENTE/MEDICO/CARGANDO), independiente
 * de Android/Firebase.
 *
 * - Sin sesión -> siempre PACIENTE.
 * - Con [consultorioId] -> MEDICO con ese consultorio.
 * - Lectura terminada ([ConsultaRol.LISTA]) sin documento -> PACIENTE.
 * - Lectura no terminada con [cache] previo: "" -> PACIENTE, otro valor ->
 *   MEDICO con el consultorio cacheado.
 * - Sin caché y aún [ConsultaRol.PENDIENTE] -> CARGANDO.
 * - En cualquier otro caso -> PACIENTE.
 */
object RolLogica {
    /**
     * Example: session with no id, PENDIENTE and cache "c1" gives MEDICO "c1". The same with cache
     * null gives CARGANDO.
     */
    fun resolver(
        sesion: Boolean,
        consultorioId: String?,
        consulta: ConsultaRol,
        cache: String?
    ): RolResuelto = if (!sesion) {
        // Without a session, consultorioId, consulta and cache are ignored.
        RolResuelto(ModoApp.PACIENTE, null)
    } else when {
        // A known consultorioId wins over the read state and the cache.
        consultorioId != null -> RolResuelto(ModoApp.MEDICO, consultorioId)
        // Lectura terminada sin documento -> PACIENTE.
        consulta == ConsultaRol.LISTA -> RolResuelto(ModoApp.PACIENTE, null)
        // La lectura no terminó: se usa el valor cacheado.
        cache != null -> if (cache.isEmpty()) {
            RolResuelto(ModoApp.PACIENTE, null)
        } else {
            RolResuelto(ModoApp.MEDICO, cache)
        }
        // Aún sin resolver.
        consulta == ConsultaRol.PENDIENTE -> RolResuelto(ModoApp.CARGANDO, null)
        // Error sin caché previo: PACIENTE por omisión.
        else -> RolResuelto(ModoApp.PACIENTE, null)
    }

    /**
     * id de consultorio a conservar en el caché ("" = PACIENTE).
     */
    fun valorCache(consultorioId: String?): String = consultorioId ?: ""
}
