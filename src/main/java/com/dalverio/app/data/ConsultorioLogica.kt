package com.dalverio.app.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Lógica pura del portal de consultorio, sin Firebase ni Android:
 *
 *  - Quién administra qué consultorio (ninguno / dueño / equipo).
 *  - Detección de empalmes de agenda, reglas del estado de cita y política de reprogramación.
 *  - Estados de solicitudes web y triage de conversaciones.
 *  - Saludo contextual y proyección de citas para la home del doctor.
 *  - Snapshot local de la bandeja.
 */
object ConsultorioLogica {

    enum class Rol { NINGUNO, DUENO, EQUIPO }

    /**
     * Decide qué consultorio administra este usuario:
     *  - Anónimo o sin sesión no entra nunca.
     *  - Dueño: tiene su propia ficha → su uid es el consultorio.
     *  - Equipo: con correo verificado y una invitación de un doctor distinto de sí mismo,
     *    administra el consultorio de ese doctor.
     */
    fun acceso(
        uid: String?,
        anonimo: Boolean,
        tieneFicha: Boolean,
        correoVerificado: Boolean,
        invitacionDoctorId: String?,
    ): Acceso {
        if (uid.isNullOrBlank() || anonimo) return Acceso(Rol.NINGUNO, null)
        // The owner check runs first, so a user with their own ficha is DUENO even if they also
        // hold an invitation.
        if (tieneFicha) return Acceso(Rol.DUENO, uid)
        // An invitation pointing at the user's own uid is ignored and gives NINGUNO.
        if (correoVerificado && !invitacionDoctorId.isNullOrBlank() && invitacionDoctorId != uid)
            return Acceso(Rol.EQUIPO, invitacionDoctorId)
        return Acceso(Rol.NINGUNO, null)
    }

    data class Acceso(val rol: Rol, val consultorioId: String?)

    /**
     * ¿La franja [inicioMs, inicioMs + duracionMin) se empalma con alguna cita AGENDADA de la
     * lista? Dos rangos se empalman si se solapan. [ignorarId] deja mover una cita sin chocar
     * consigo misma.
     */
    fun seEmpalma(
        citas: List<Cita>,
        inicioMs: Long,
        duracionMin: Int,
        ignorarId: String? = null,
    ): Boolean {
        /**
         * Multiplying by a Long keeps large durations from overflowing Int; 30 minutes gives
         * 1_800_000 ms. The ranges are half-open, so a cita ending at 10:30 does not clash with
         * one starting at 10:30.
         */
        val finMs = inicioMs + duracionMin * 60_000L
        return citas.any { c ->
            c.id != ignorarId &&
                c.agendada &&
                c.inicio.time < finMs &&
                c.fin.time > inicioMs
        }
    }

    /** Acciones disponibles sobre una cita según su estado: solo una cita agendada se puede cerrar. */
    fun accionesCita(estado: String): List<String> = when (estado) {
        "agendada" ->
            listOf("atendida", "no_asistio", "cancelada_medico")
        else -> emptyList() // cualquier otro estado: ninguna
    }

    /**
     * ¿Se puede reprogramar esta cita al inicio [inicioNuevoMs]?
     * Solo citas agendadas; la nueva fecha no puede ser pasada (salvo que no cambie) y la
     * duración debe quedar entre 10 y 240 minutos.
     */
    fun puedeReprogramar(
        estado: String,
        inicioActualMs: Long,
        inicioNuevoMs: Long,
        duracionMin: Int,
        ahoraMs: Long,
    ): Boolean {
        if (estado != "agendada") return false
        if (duracionMin !in 10..240) return false
        // Keeping the same start is allowed even if it is already past, so only the duration
        // changes. Any new start must be strictly after now.
        return inicioNuevoMs == inicioActualMs || inicioNuevoMs > ahoraMs
    }

    /** Estados conocidos de las solicitudes web. Un valor desconocido se trata como "nueva". */
    val ESTADOS_SOLICITUD = listOf("nueva", "contactado", "agendada", "atendida", "no_procedio")

    /**
     * Both null and any value outside the list become "nueva".
     */
    fun estadoSolicitud(valor: String?): String = valor?.takeIf { it in ESTADOS_SOLICITUD } ?: "nueva"

    /**
     * Autor real del último mensaje: [ultimoAutorUid] si no es un aviso de Midoc; si lo es, el
     * último autor de [autoresMensajes] (cronológicos) que no sea aviso de Midoc, y si no hay
     * ninguno, [pacienteUid].
     */
    fun ultimoAutorReal(
        ultimoAutorUid: String,
        pacienteUid: String,
        autoresMensajes: List<String> = emptyList(),
    ): String {
        if (!esAvisoMidoc(ultimoAutorUid)) return ultimoAutorUid
        val real = autoresMensajes.lastOrNull { !esAvisoMidoc(it) }
        // If every author is a Midoc notice, the patient is treated as the author, so the chat
        // reads as still waiting.
        return real ?: pacienteUid
    }

    enum class EstadoChat {
        SIN_MENSAJES, PENDIENTE, VISTO, RESPONDIDA;

        /** Pendiente o visto: el paciente sigue esperando respuesta. */
        val sinResponder: Boolean
            get() = this == PENDIENTE || this == VISTO
    }

    /**
     * Estado de un chat para el doctor: SIN_MENSAJES si no hay último mensaje; RESPONDIDA si el
     * autor real del último mensaje no es el paciente ni un aviso de Midoc; VISTO si el doctor lo
     * vio después del último mensaje del paciente; en otro caso, PENDIENTE.
     */
    fun estadoChat(
        ultimoMensajeId: String,
        ultimoAutorUid: String,
        pacienteUid: String,
        actualizadoMs: Long?,
        vistoMedicoMs: Long?,
        // Cronológico (más viejo → más nuevo): pares (autor, ms).
        mensajes: List<Pair<String, Long?>> = emptyList(),
    ): EstadoChat {
        if (ultimoMensajeId.isBlank()) return EstadoChat.SIN_MENSAJES
        val autorReal = ultimoAutorReal(ultimoAutorUid, pacienteUid, mensajes.map { it.first })
        // A blank author is treated like the patient, so it can never produce RESPONDIDA.
        if (autorReal.isBlank() || autorReal == pacienteUid || esAvisoMidoc(autorReal)) {
            // Without a view time or a patient uid the chat is always PENDIENTE.
            return if (vistoMedicoMs != null && pacienteUid.isNotBlank()) {
                val ultimoPaciente = mensajes.lastOrNull { (autor, _) -> autor == pacienteUid }
                if (ultimoPaciente != null) {
                    // The patient's last message counts as seen only if the doctor's view is
                    // strictly later than it; equal timestamps stay PENDIENTE.
                    if (vistoMedicoMs > (ultimoPaciente.second ?: return EstadoChat.PENDIENTE))
                        EstadoChat.VISTO else EstadoChat.PENDIENTE
                } else if (ultimoAutorUid == pacienteUid && actualizadoMs != null && vistoMedicoMs >= actualizadoMs) {
                    EstadoChat.VISTO
                } else {
                    EstadoChat.PENDIENTE
                }
            } else EstadoChat.PENDIENTE
        }
        return EstadoChat.RESPONDIDA
    }

    /**
     * ¿Hay que marcar la conversación como vista? Siempre la primera vez que hay mensajes;
     * después, solo si el último mensaje del paciente cambió desde la última marca.
     */
    fun debeMarcarVisto(
        yaMarcado: Boolean,
        ultimoPacienteMarcado: String?,
        mensajes: List<Pair<String, String>>,
        pacienteUid: String,
    ): Boolean {
        // With no messages there is never anything to mark.
        if (mensajes.isEmpty()) return false
        if (!yaMarcado) return true
        // Once marked, a conversation with no patient message is never marked again.
        val ultimoPaciente = ultimoMensajeDelPaciente(mensajes, pacienteUid) ?: return false
        return ultimoPaciente != ultimoPacienteMarcado
    }

    /** Id del último mensaje del paciente; [mensajes] son pares (id, autor) en orden cronológico. */
    fun ultimoMensajeDelPaciente(mensajes: List<Pair<String, String>>, pacienteUid: String): String? {
        // A blank uid returns null instead of matching messages whose author is also blank.
        if (pacienteUid.isBlank()) return null
        return mensajes.lastOrNull { (_, autor) -> autor == pacienteUid }?.first
    }

    /**
     * Primer nombre no vacío y sin '@' entre [nombreCuenta] y [nombrePerfil], recortado a 120
     * caracteres; vacío si ninguno sirve. Así nunca se muestra un correo como nombre.
     */
    fun nombreParaConversacion(nombreCuenta: String?, nombrePerfil: String?): String =
        listOf(nombreCuenta, nombrePerfil)
            .map { it.orEmpty().trim() }
            .firstOrNull { it.isNotEmpty() && !it.contains('@') }
            .orEmpty()
            .take(120)

    /**
     * Nombre de tarjeta del paciente: el campo [pacienteNombre] tiene prioridad y nunca se
     * degrada a un correo. Solo cae a [respaldo] cuando no hay un nombre utilizable.
     */
    fun nombrePaciente(pacienteNombre: String?, respaldo: String): String =
        nombreParaConversacion(null, pacienteNombre).ifEmpty { respaldo }

    /** Estado con el que la UI muestra una [Cita]; un valor desconocido se muestra como agendada. */
    enum class EstadoCitaVisible { POR_APROBAR, AGENDADA, ATENDIDA, NO_ASISTIO, CANCELADA_MEDICO, CANCELADA_PACIENTE }

    /**
     * Any unknown value, as well as "agendada" itself, shows as AGENDADA.
     */
    fun estadoCitaVisible(estado: String): EstadoCitaVisible = when (estado) {
        "por_aprobar" -> EstadoCitaVisible.POR_APROBAR
        "atendida" -> EstadoCitaVisible.ATENDIDA
        "no_asistio" -> EstadoCitaVisible.NO_ASISTIO
        "cancelada_medico" -> EstadoCitaVisible.CANCELADA_MEDICO
        "cancelada_paciente" -> EstadoCitaVisible.CANCELADA_PACIENTE
        else -> EstadoCitaVisible.AGENDADA
    }

    /** Inicio de cada día de lunes a sábado de la semana de [ahoraMs]; en domingo, los de la
     *  semana siguiente. */
    fun diasLunesASabado(ahoraMs: Long, zona: TimeZone): List<Long> {
        val c = Calendar.getInstance(zona).apply { timeInMillis = ahoraMs }
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        val diaSemana = c.get(Calendar.DAY_OF_WEEK)
        // Calendar.MONDAY is 2, so a Wednesday (4) moves back 2 days to Monday; a Sunday moves
        // forward 1 day to the next Monday.
        c.add(Calendar.DAY_OF_MONTH, if (diaSemana != Calendar.SUNDAY) Calendar.MONDAY - diaSemana else 1)
        return (0 until 6).map { i ->
            (c.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, i) }.timeInMillis
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Agenda y comunicación visible
    // ─────────────────────────────────────────────────────────────────────────

    /** Conversaciones que siguen sin responder (pendientes o vistas). */
    fun contarSinResponder(conversaciones: List<Conversacion>): Int = conversaciones
        .count { coincideFiltroChat(it.estado(), EstadoChat.PENDIENTE) }

    /** ¿El estado pasa el filtro? null deja pasar todo y PENDIENTE incluye también las vistas
     *  sin responder. */
    fun coincideFiltroChat(estado: EstadoChat, filtro: EstadoChat?): Boolean = when (filtro) {
        // PENDIENTE here means "not answered yet", so it also matches VISTO.
        EstadoChat.PENDIENTE -> estado.sinResponder
        null -> true
        else -> estado == filtro
    }

    /** Etiqueta compacta usada por la lista de Bandeja. Si la fecha cae HOY regresa HH:mm,
     *  y en cualquier otro caso d MMM (ej. 24 jul). */
    fun horaLista(
        fechaMs: Long,
        ahoraMs: Long,
        locale: Locale = Locale.getDefault(),
        zona: TimeZone = TimeZone.getTimeZone("America/Cancun"),
    ): String {
        fun dia(m: Long): String {
            // The yyyyMMdd key uses Locale.ROOT and the given zone, so "same day" does not depend
            // on the device locale or zone.
            val f = SimpleDateFormat("yyyyMMdd", Locale.ROOT); f.timeZone = zona
            return f.format(Date(m))
        }
        val mismoDia = dia(fechaMs) == dia(ahoraMs)
        val fmt = SimpleDateFormat(if (mismoDia) "HH:mm" else "d MMM", locale).apply { timeZone = zona }
        return fmt.format(Date(fechaMs))
    }

    /**
     * Nombre a mostrar en el perfil. Si el nombre guardado es solo la parte local del correo,
     * se descarta para no exhibir el correo como nombre.
     */
    fun nombrePerfil(nombreCuenta: String?, nombreGuardado: String?, email: String): String {
        val localEmail = email.substringBefore("@").trim()
        val guardado = (nombreGuardado ?: "").trim()
        val nombreLimpio =
            if (localEmail.isNotEmpty() && guardado.equals(localEmail, ignoreCase = true)) null
            else guardado
        return nombreParaConversacion(nombreCuenta, nombreLimpio)
    }

    /**
     * Líneas de contexto del paciente: el nombre y, si [edad] trae dígitos, la edad en años
     * (hasta 3 dígitos).
     */
    fun lineasPaciente(nombre: String, edad: String): String {
        // Only the digits are kept, capped at 3: "42 años" gives "42" and "1234" gives "123".
        val edadNum = edad.filter { it.isDigit() }.take(3)
        return buildString {
            append("• Paciente: ").append(nombre.trim()).append('\n')
            if (edadNum.isNotEmpty()) append("• Edad: ").append(edadNum).append(" años").append('\n')
        }
    }

    /** Un nombre es válido si, tras sanearlo como nombre de conversación, queda algo. */
    fun nombreValido(nombre: String): Boolean = nombreParaConversacion(null, nombre).isNotEmpty()

    /** Texto del badge: ≤0 → null, ≤99 → número, >99 → "99+". */
    fun textoBadge(n: Int): String? = when {
        // The checks run in order, so 0 and negatives hide the badge, and 100 becomes "99+".
        n <= 0 -> null
        n > 99 -> "99+"
        else -> n.toString()
    }

    /** Cita activa: agendada o por aprobar. */
    fun citaActiva(estado: String): Boolean =
        estado == "agendada" || estado == "por_aprobar"

    /** Inicio (00:00:00.000) del día de [ms] en la zona del consultorio. */
    fun inicioDia(ms: Long, zona: TimeZone): Long {
        val c = Calendar.getInstance(zona).apply { timeInMillis = ms }
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** [n] días consecutivos desde el día de [desdeMs] (uno por celda de calendario). */
    fun diasDesde(desdeMs: Long, n: Int, zona: TimeZone): List<Long> {
        val c = Calendar.getInstance(zona).apply { timeInMillis = inicioDia(desdeMs, zona) }
        // The first element is the day start, and each later element adds one calendar day, so a
        // day of non-24-hour length still lands on midnight.
        return List(n) { i -> if (i > 0) c.add(Calendar.DAY_OF_MONTH, 1); c.timeInMillis }
    }

    /** Días (inicio del día) que tienen al menos una cita, sea cual sea su estado. */
    fun diasConCitas(citas: List<Cita>, zona: TimeZone): Set<Long> =
        citas.map { inicioDia(it.inicio.time, zona) }.toSet()

    /** Filtra las citas al día tocado ([dia] es el inicio-del-día seleccionado). [dia] null ⇒ sin
     *  filtro de día. No se filtra por estado. */
    fun filtrarPorDia(citas: List<Cita>, dia: Long?, zona: TimeZone): List<Cita> =
        if (dia == null) citas else citas.filter { inicioDia(it.inicio.time, zona) == dia }

    /** Selección como toggle: tocar el día ya seleccionado lo deselecciona; cualquier otro lo
     *  selecciona. */
    fun alternarDia(actual: Long?, tocado: Long): Long? =
        if (actual == null || actual != tocado) tocado else null

    /** Días de calendario entre el día de [desdeMs] y el de [hastaMs], con tope de 400. */
    fun diasEntre(desdeMs: Long, hastaMs: Long, zona: TimeZone): Int {
        val c = Calendar.getInstance(zona).apply { timeInMillis = inicioDia(desdeMs, zona) }
        var dias = 0
        // Returns 0 when hastaMs falls on or before the day of desdeMs. Counting stops at 400.
        while (c.timeInMillis < inicioDia(hastaMs, zona) && dias < 400) {
            c.add(Calendar.DAY_OF_MONTH, 1)
            dias++
        }
        return dias
    }

    /** Citas activas posteriores a [ahoraMs] y hasta el final del día que cae [dias] días después
     *  de hoy (por defecto 7), agrupadas por día en orden cronológico. */
    fun tusCitas(
        citas: List<Cita>,
        ahoraMs: Long,
        zona: TimeZone,
        dias: Int = 7,
    ): List<Pair<Long, List<Cita>>> {
        val c = Calendar.getInstance(zona).apply { timeInMillis = inicioDia(ahoraMs, zona) }
        // Adding dias + 1 to today's midnight includes the whole final day. For Monday with dias =
        // 7, the limit is the following Tuesday at 00:00.
        c.add(Calendar.DAY_OF_MONTH, dias + 1)
        val limiteMs = c.timeInMillis
        // Only citas strictly after now are kept, so one starting exactly at ahoraMs is left out.
        return agruparPorDia(citas.filter { it.inicio.time > ahoraMs && it.inicio.time < limiteMs && citaActiva(it.estado) }, zona)
    }

    /** Agrupa citas por el inicio-del-día de [zona], en orden cronológico. */
    fun agruparPorDia(citas: List<Cita>, zona: TimeZone): List<Pair<Long, List<Cita>>> =
        citas.sortedBy { it.inicio.time }
            .groupBy { inicioDia(it.inicio.time, zona) }
            .toList()

    enum class FiltroDia { HOY, MANANA, SEMANA, FECHA, TODAS }

    /**
     * Ventana [inicio, fin) en ms, medianoche a medianoche en [zona], de cada [FiltroDia]
     * ([fechaMs] solo aplica a FECHA). TODAS no tiene ventana ⇒ null.
     */
    private fun rangoInicioDia(zone: TimeZone, ahoraMs: Long): Calendar =
        Calendar.getInstance(zone).apply {
            timeInMillis = ahoraMs
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }

    /**
     * Works on a clone so the shared "today" Calendar is never changed between calls.
     */
    private fun rangoMas(calendar: Calendar, dias: Int): Long =
        (calendar.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, dias) }.timeInMillis

    /**
     * Windows are [start, end). MANANA is today+1 to today+2. FECHA with a null fechaMs returns
     * null, the same as TODAS.
     */
    fun rangoFiltro(filtro: FiltroDia, ahoraMs: Long, fechaMs: Long?, zona: TimeZone): Pair<Long, Long>? {
        val hoy = rangoInicioDia(zona, ahoraMs)
        return when (filtro) {
            FiltroDia.HOY -> hoy.timeInMillis to rangoMas(hoy, 1)
            FiltroDia.MANANA -> rangoMas(hoy, 1) to rangoMas(hoy, 2)
            // Semana = desde hoy, 7 días completos (no la semana de calendario lun–dom).
            FiltroDia.SEMANA -> hoy.timeInMillis to rangoMas(hoy, 7)
            FiltroDia.FECHA -> fechaMs?.let { d -> rangoInicioDia(zona, d).let { it.timeInMillis to rangoMas(it, 1) } }
            FiltroDia.TODAS -> null
        }
    }

    /** Saludo según la hora del consultorio: mañana de 5 a 11, tarde de 12 a 18, noche el resto. */
    enum class Saludo { MANANA, TARDE, NOCHE }

    fun saludo(ahoraMs: Long, zona: TimeZone): Saludo {
        // HOUR_OF_DAY is 0–23 in zona, so 4:59 is NOCHE and 19:00 is NOCHE.
        val h = Calendar.getInstance(zona).apply { timeInMillis = ahoraMs }.get(Calendar.HOUR_OF_DAY)
        return when (h) {
            in 5..11 -> Saludo.MANANA
            in 12..18 -> Saludo.TARDE
            else -> Saludo.NOCHE
        }
    }

    /** La conversación sin responder actualizada más recientemente (null si no hay ninguna).
     *  Usa el mismo filtro que `contarSinResponder`. */
    fun porResponder(bandeja: List<Conversacion>): Conversacion? =
        bandeja.filter { coincideFiltroChat(it.estado(), EstadoChat.PENDIENTE) }
            .maxByOrNull { it.actualizado?.time ?: 0L }

    /** Citas activas del día calendario de [ahoraMs] en [zona], ordenadas por hora y limitadas
     *  a [max]. */
    fun citasDeHoy(citas: List<Cita>, ahoraMs: Long, zona: TimeZone, max: Int = 3): List<Cita> {
        val hoy = inicioDia(ahoraMs, zona)
        return citas.filter { citaActiva(it.estado) && inicioDia(it.inicio.time, zona) == hoy }
            .sortedBy { it.inicio.time }
            .take(max)
    }

    /** Se muestra el snapshot de la bandeja salvo que esté vacío y venga de caché. */
    fun mostrarSnapshotBandeja(vacio: Boolean, desdeCache: Boolean): Boolean =
        !vacio || !desdeCache
}
