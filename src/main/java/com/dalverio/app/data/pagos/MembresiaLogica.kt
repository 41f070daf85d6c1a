package com.dalverio.app.data.pagos

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reglas puras de la membresía.
 *
 * - **Calendario:** todos los días se resuelven en hora de Cancún ([ZONA]).
 * - **Aviso temprano:** a los [DIAS_AVISO_VENCIMIENTO] días antes del
 *   vencimiento la membresía pasa a VENCE_PRONTO.
 */
object MembresiaLogica {

    /** Días durante los que un pago en revisión cuenta como validación activa. */
    const val DIAS_BLOQUEO_REVISION = 7

    /**
     * 7 × 86,400,000 = 604,800,000 ms. The Long factors keep the product from overflowing Int.
     */
    private const val MS_BLOQUEO_REVISION = DIAS_BLOQUEO_REVISION * 24L * 3600L * 1000L

    /** Aviso temprano: días antes de la fecha de vencimiento. */
    const val DIAS_AVISO_VENCIMIENTO = 7

    /** Margen por desfase de reloj al comparar los pagos con el inicio local. */
    const val MINUTOS_MARGEN_RELOJ = 10

    /** Ventana local tras iniciar un pago en este dispositivo. */
    const val MINUTOS_PENDIENTE_LOCAL = 2

    /** Indica si la incorporación se hace sin cobro. */
    const val INCORPORACION_SIN_COBRO = false

    /** Horas durante las que un pago pendiente bloquea iniciar otro. */
    const val HORAS_BLOQUEO_PENDIENTE = 48

    val ZONA: TimeZone = TimeZone.getTimeZone("America/Cancun")

    /**
     * diaLocal adds the zone offset before dividing by this, so days change at Cancún midnight.
     * floorDiv keeps instants before the epoch on the earlier day.
     */
    private const val MS_DIA = 24L * 3600L * 1000L
    /**
     * Compared with the raw ms gap to the due instant, not with calendar days, so VENCE_PRONTO can
     * start at another hour than diasRestantes reaching 7.
     */
    private const val MS_VENTANA_RENOVAR = DIAS_AVISO_VENCIMIENTO * MS_DIA
    private const val MS_HORA = 3600L * 1000L

    /** Día calendario en la zona dada (ms desde epoch / 24h). */
    fun diaLocal(ms: Long, zona: TimeZone = ZONA): Long =
        Math.floorDiv(ms + zona.getOffset(ms), MS_DIA)

    /**
     * Pure: the result depends only on the arguments, with ahoraMs as the single clock.
     */
    fun resumen(
        pagos: List<PagoMembresia>,
        ahoraMs: Long,
        suscripcion: SuscripcionDoctor? = null,
        /** Epoch del último pago iniciado en este dispositivo. Alimenta la ventana
         * local de [MINUTOS_PENDIENTE_LOCAL] minutos mientras el pago todavía no
         * aparece entre los pagos. */
        pagoIniciadoEn: Long? = null,
        /** Etapa sin cobro real: un doctor activo sin pagos cae a FUNDADOR_SIN_PAGOS. */
        etapaSinCobro: Boolean = false
    ): ResumenMembresia {
        // Recientes primero: [0] es el último intento.
        val recientes = ordenarPagosRecientesPrimero(pagos)
        val ultimo = recientes.firstOrNull()
        val cubrientes = pagos.filter { it.cubre }
        val sinPagos = cubrientes.isEmpty()

        // Pago cubriente más reciente.
        val ultimoCubierto = recientes.firstOrNull { it.cubre }

        // Pago autoritativo = el de aprobación más reciente; desempata el
        // vencimiento más tardío.
        val autoritativo = cubrientes.maxWithOrNull(
            compareBy<PagoMembresia>(
                { it.aprobadoEn?.time ?: it.creado?.time ?: 0L },
                { it.periodoHasta?.time ?: 0L }
            )
        )
        val planActual = autoritativo?.planId
        // Vencimiento más tardío entre los pagos cubrientes.
        val vigente = cubrientes.mapNotNull { it.periodoHasta }.maxByOrNull { it.time }

        val activa = suscripcion?.activa == true

        // Suscripción de Mercado Pago activa: su cobro es la fuente de verdad.
        val renovacionAutoritativa = activa && suscripcion?.metodoPago == "suscripcion_mp"

        // Null when the Mercado Pago renewal governs, or when the subscription has an estado but
        // is inactive.
        val ultimoVencimiento = when {
            renovacionAutoritativa -> null
            suscripcion?.estado == null -> vigente  // sin datos de la suscripción
            activa -> suscripcion?.proximoCobro ?: vigente
            else -> null
        }

        val diasRestantes = ultimoVencimiento?.let { vence ->
            val d = (diaLocal(vence.time) - diaLocal(ahoraMs)).toInt()
            // An overdue date yields null, so the date branch of estado is skipped.
            if (d < 0) null else d   // negativo = ya vencido
        }

        // Vence dentro de la ventana de aviso temprano.
        val venceProximo = ultimoVencimiento != null &&
            ultimoVencimiento.time - ahoraMs <= MS_VENTANA_RENOVAR

        // Order matters: authoritative renewal wins first, then the no-charge founder stage,
        // before any date is considered.
        val estado = when {
            renovacionAutoritativa -> EstadoMembresia.ACTIVA
            etapaSinCobro && activa && sinPagos -> EstadoMembresia.FUNDADOR_SIN_PAGOS
            ultimoVencimiento != null && diasRestantes != null -> when {
                // A date taken from proximoCobro with no covering payments still counts as
                // founder.
                activa && sinPagos -> EstadoMembresia.FUNDADOR_SIN_PAGOS
                venceProximo -> EstadoMembresia.VENCE_PRONTO
                else -> EstadoMembresia.ACTIVA
            }
            // Sin fecha pero con suscripción activa.
            ultimoVencimiento == null && activa ->
                if (sinPagos) EstadoMembresia.FUNDADOR_SIN_PAGOS else EstadoMembresia.ACTIVA
            // A subscription marked vencida or cancelada never falls to SIN_PAGO; it ends as
            // VENCIDA.
            sinPagos && ultimoVencimiento == null &&
                suscripcion?.estado != "vencida" &&
                suscripcion?.estado != "cancelada" -> EstadoMembresia.SIN_PAGO
            else -> EstadoMembresia.VENCIDA
        }
        // Último intento rechazado o cancelado, solo si es posterior al último
        // pago cubriente.
        val ultimoRechazado = ultimo?.takeIf {
            (it.estado == EstadoPago.RECHAZADO || it.estado == EstadoPago.CANCELADO) &&
                (ultimoCubierto == null || esPosterior(it, ultimoCubierto))
        }
        // Solo el último intento puede ser el pago pendiente.
        val ultimoPago = recientes.firstOrNull()
        // An older pending payment is ignored once a newer attempt exists.
        val pagoPendiente = if (ultimoPago?.estado == EstadoPago.PENDIENTE) ultimoPago else null
        // Ventana local tras iniciar un pago: sigue abierta mientras ningún pago
        // registrado tenga fechas de ese intento (con margen de reloj).
        val atoradoEnProceso = pagoIniciadoEn != null &&
            (ahoraMs - pagoIniciadoEn) in 0L until MINUTOS_PENDIENTE_LOCAL * 60_000L &&
            pagos.none { p ->
                listOfNotNull(p.creado, p.aprobadoEn, p.actualizado, p.mpActualizadoEn).any {
                    // A payment stamped up to 10 minutes before the local start counts as this
                    // attempt and closes the window. The window itself spans 0 to 119,999 ms; a
                    // negative gap closes it.
                    it.time >= pagoIniciadoEn - MINUTOS_MARGEN_RELOJ * 60_000L
                }
            }
        val soloVentanaLocal = pagoPendiente == null && atoradoEnProceso
        val pagoPendienteProximo = if (pagoPendiente != null) {
            pagoPendiente.creado ?: pagoPendiente.actualizado
        } else if (atoradoEnProceso) {
            // atoradoEnProceso is true only when pagoIniciadoEn is non-null.
            Date(pagoIniciadoEn!!)
        } else {
            null
        }
        val hayPendienteProximo = pagoPendiente != null || atoradoEnProceso

        // Whole hours, truncated: 47.9 h gives 47, still under the 48-hour block. Null only when
        // the pending payment has no creado or actualizado, and it then counts as in review.
        val horasPendiente = pagoPendienteProximo?.let { (ahoraMs - it.time) / MS_HORA }
        val pendienteEnRevision = pagoPendiente != null &&
            (horasPendiente == null || horasPendiente < HORAS_BLOQUEO_PENDIENTE)

        val enRevisionActiva = recientes.firstOrNull { it.enRevision }
        // A payment in review without creado blocks paying with no time limit.
        val validacionActiva = pagos.any { p ->
            p.enRevision && (p.creado?.let { ahoraMs - it.time < MS_BLOQUEO_REVISION } ?: true)
        }

        val planFinal = planActual
            ?: if (estado == EstadoMembresia.FUNDADOR_SIN_PAGOS) PlanMembresia.FUNDADOR.id else ultimo?.planId

        // True unless ACTIVA with a known date, so VENCE_PRONTO still allows paying.
        val sinActivaConFecha = !(estado == EstadoMembresia.ACTIVA && ultimoVencimiento != null)
        // Only the visible state is overridden; estado is returned unchanged.
        val estadoVisible = if (hayPendienteProximo) EstadoMembresia.PENDIENTE else estado
        val vigenteHasta = if (ultimoVencimiento != null && diasRestantes != null) ultimoVencimiento else null
        // A pending payment older than 48 hours stops blocking and is reported here instead.
        val pagoPendienteLimbo = pagoPendiente != null && !pendienteEnRevision
        val puedePagar = sinActivaConFecha && !pendienteEnRevision && !validacionActiva
        // Positional arguments: the order must match the ResumenMembresia constructor.
        return ResumenMembresia(
            estadoVisible,
            estado,
            ultimoRechazado,
            planFinal,
            vigenteHasta,
            diasRestantes,
            ultimoCubierto,
            ultimo,
            pagoPendienteProximo,
            pendienteEnRevision,
            pagoPendienteLimbo,
            puedePagar,
            enRevisionActiva,
            validacionActiva,
            enRevisionActiva != null,
            soloVentanaLocal,
        )
    }

    private fun esPosterior(pago: PagoMembresia, otro: PagoMembresia): Boolean {
        val inicio = pago.creado ?: return false
        val fin = otro.aprobadoEn ?: otro.creado ?: return true
        return inicio.time > fin.time
    }

    fun fecha(fecha: Date, zona: TimeZone = ZONA): String =
        formato("dd/MM/yyyy", zona).format(fecha)

    fun fechaCorta(fecha: Date, zona: TimeZone = ZONA): String =
        formato("dd/MM", zona).format(fecha)

    fun fechaHora(fecha: Date, zona: TimeZone = ZONA): String =
        formato("dd/MM/yyyy, HH:mm", zona).format(fecha)

    /**
     * A new instance per call, since SimpleDateFormat is not thread-safe.
     */
    private fun formato(patron: String, zona: TimeZone): SimpleDateFormat =
        SimpleDateFormat(patron, Locale.ROOT).apply { timeZone = zona }

    /**
     * 1234.5 gives "$1,234.50".
     */
    fun montoTexto(monto: Double): String = String.format(Locale.US, "\$%,.2f", monto)

    /**
     * 1500.0 gives "$1,500". Any fraction falls back to two decimals.
     */
    fun montoCorto(monto: Double): String = if (monto == kotlin.math.floor(monto)) {
        String.format(Locale.US, "\$%,d", monto.toLong())
    } else {
        montoTexto(monto)
    }
}
