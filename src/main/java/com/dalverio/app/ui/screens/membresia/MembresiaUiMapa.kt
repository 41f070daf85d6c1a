/*
 * Builds the membership screen state from a membership summary and a payment list. construir first
 * classifies the summary: a new pending payment, a pending payment while coverage still holds, a
 * rejection, or a plain base state. From that it picks the plan, amount, status chip, detail rows,
 * buttons, button note and banner. A payment counts as pending only when the summary state is
 * PENDIENTE, and it counts as new only if the base state no longer gives access. historial can
 * also be called on its own, and construir reuses it for the history list.
 */
package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.EstadoMembresia
import com.dalverio.app.data.pagos.EstadoPago
import com.dalverio.app.data.pagos.MembresiaLogica
import com.dalverio.app.data.pagos.PagoMembresia
import com.dalverio.app.data.pagos.PlanMembresia
import com.dalverio.app.data.pagos.ResumenMembresia
import com.dalverio.app.data.pagos.ordenarPagosRecientesPrimero
import java.util.Date
import java.util.TimeZone

/** Deriva [MembresiaUi] del resumen de la membresía y el historial de pagos. */
object MembresiaUiMapa {

    /**
     * The zone only affects formatting: every date shown, here and in historial, goes through
     * MembresiaLogica with it.
     */
    fun construir(
        resumen: ResumenMembresia,
        pagos: List<PagoMembresia>,
        zona: TimeZone = MembresiaLogica.ZONA,
    ): MembresiaUi {
        val estado = resumen.estado
        val pago = estado == EstadoMembresia.PENDIENTE
        val base = resumen.base
        // These base states still give access, so a pending payment on top of one of them keeps
        // the current plan, amount and chip.
        val aunCubre =
            base == EstadoMembresia.ACTIVA ||
                base == EstadoMembresia.VENCE_PRONTO ||
                base == EstadoMembresia.FUNDADOR_SIN_PAGOS
        val pagoNuevo = pago && !aunCubre
        // Plan and amount come from the latest attempt only when it is itself pending; e.g. base
        // SIN_PAGO, state PENDIENTE and a pending attempt for ANUAL show ANUAL with that attempt's
        // amount.
        val pendienteNuevo = pagoNuevo && resumen.ultimoIntento?.estado == EstadoPago.PENDIENTE

        val planId = if (pendienteNuevo) resumen.ultimoIntento?.planId else resumen.planId
        val plan = PlanMembresia.desdeId(planId)
        val monto =
            when {
                // The founder plan always shows 0.0 whatever amounts are stored. Otherwise an
                // approved payment's amount is preferred over the latest attempt's, and monto
                // stays null when neither exists.
                plan == PlanMembresia.FUNDADOR -> 0.0
                pendienteNuevo -> resumen.ultimoIntento?.monto
                else -> (resumen.ultimoPagoAprobado ?: resumen.ultimoIntento)?.monto
            }

        val chip =
            when {
                // A new pending payment outranks every base state, while a pending payment over
                // active coverage keeps ACTIVA, VENCE or FUNDADOR_GRATIS. VENCIDA and any other
                // base fall to SIN_PAGO.
                pagoNuevo -> ChipMembresia.PAGO_PENDIENTE
                base == EstadoMembresia.ACTIVA -> ChipMembresia.ACTIVA
                base == EstadoMembresia.VENCE_PRONTO -> ChipMembresia.VENCE
                base == EstadoMembresia.FUNDADOR_SIN_PAGOS -> ChipMembresia.FUNDADOR_GRATIS
                else -> ChipMembresia.SIN_PAGO
            }

        val cubreHasta = resumen.cubiertoHasta
        val pagoVisto = resumen.ultimoPagoAprobado
        // The approval time is preferred, with the creation time used when the payment was never
        // given an approval date.
        val fechaPago = pagoVisto?.let { it.aprobadoEn ?: it.creado }

        val filas =
            buildList {
                // At most one branch adds rows, in this order of priority; a founder without
                // payments and without a pending payment or rejection matches none and gets no
                // rows.
                when {
                    pago -> {
                        // While a payment is pending, the coverage date appears only if coverage
                        // still holds, followed by the time the payment started.
                        if (aunCubre && cubreHasta != null) {
                            add(FilaMembresia(EtiquetaFila.CUBRE_HASTA, MembresiaLogica.fecha(cubreHasta, zona)))
                        }
                        resumen.pendienteDesde?.let {
                            add(FilaMembresia(EtiquetaFila.PAGO_INICIADO, MembresiaLogica.fechaHora(it, zona)))
                        }
                    }
                    // A rejection shows only the time of that attempt and hides the coverage and
                    // last-payment dates.
                    resumen.rechazo != null ->
                        resumen.rechazo?.creado?.let {
                            add(FilaMembresia(EtiquetaFila.ULTIMO_INTENTO, MembresiaLogica.fechaHora(it, zona)))
                        }
                    base == EstadoMembresia.ACTIVA || base == EstadoMembresia.VENCE_PRONTO -> {
                        cubreHasta?.let {
                            add(FilaMembresia(EtiquetaFila.CUBRE_HASTA, MembresiaLogica.fecha(it, zona)))
                        }
                        fechaPago?.let {
                            add(FilaMembresia(EtiquetaFila.ULTIMO_PAGO, MembresiaLogica.fecha(it, zona)))
                        }
                    }
                    base == EstadoMembresia.VENCIDA || base == EstadoMembresia.SIN_PAGO ->
                        fechaPago?.let {
                            add(FilaMembresia(EtiquetaFila.ULTIMO_PAGO, MembresiaLogica.fecha(it, zona)))
                        }
                }
            }

        val botones =
            when {
                pago ->
                    buildList {
                        // Refresh is always offered while a payment is pending. Paying again
                        // appears only when puedePagar allows it, and then as the primary action.
                        add(BotonMembresia(AccionMembresia.ACTUALIZAR, primario = false))
                        if (resumen.puedePagar) {
                            add(BotonMembresia(AccionMembresia.PAGAR, primario = true))
                        }
                    }
                // Pago rechazado: reintentar el mismo plan, no el siguiente mes.
                resumen.rechazo != null && resumen.puedePagar ->
                    listOf(BotonMembresia(AccionMembresia.REINTENTAR, primario = true))
                // A rejection with puedePagar false falls through to these branches. Here the
                // button stays visible but disabled instead of being removed.
                base == EstadoMembresia.FUNDADOR_SIN_PAGOS ->
                    listOf(
                        BotonMembresia(
                            AccionMembresia.VER_PLANES,
                            primario = false,
                            habilitado = resumen.puedePagar,
                        ),
                    )
                base == EstadoMembresia.ACTIVA || base == EstadoMembresia.VENCE_PRONTO ->
                    listOf(
                        BotonMembresia(
                            AccionMembresia.PAGAR_SIGUIENTE_MES,
                            primario = false,
                            habilitado = resumen.puedePagar,
                        ),
                    )
                else ->
                    listOf(
                        BotonMembresia(
                            AccionMembresia.PAGAR,
                            primario = true,
                            habilitado = resumen.puedePagar,
                        ),
                    )
            }

        val notaBoton =
            when {
                pago && resumen.bloqueaPago -> NotaBoton.NO_PAGUES_OTRA_VEZ
                // Only the ACTIVA/VENCE_PRONTO branch builds this button, so the note appears only
                // there, with puedePagar false and no review block.
                botones.any { it.accion == AccionMembresia.PAGAR_SIGUIENTE_MES && !it.habilitado }
                    && !resumen.bloqueaPorRevision ->
                    NotaBoton.SIGUIENTE_DESDE
                else -> null
            }

        // Prioridad: pago en curso > revisión > rechazo.
        val aviso =
            when {
                // A double-payment warning replaces the plain pending banner.
                pago && resumen.avisoPagoDoble -> BannerMembresia.PAGO_DOBLE
                pago -> BannerMembresia.PENDIENTE
                resumen.avisoRevision -> BannerMembresia.REVISION
                resumen.rechazo != null -> BannerMembresia.RECHAZO
                // A null day count is treated as 0, so VENCE_PRONTO with diasParaVencer null or 0,
                // or with no coverage date, shows no banner.
                base == EstadoMembresia.VENCE_PRONTO ->
                    if ((resumen.diasParaVencer ?: 0) > 0 && cubreHasta != null) {
                        BannerMembresia.VENCE_PRONTO
                    } else {
                        null
                    }
                else -> null
            }

        // The rejected attempt's plan is suggested only if it is bought through MercadoPago; in
        // every other case MENSUAL is suggested.
        val planRechazado =
            PlanMembresia.desdeId(resumen.rechazo?.planId)?.takeIf { it.seCompraConMercadoPago }
                ?: PlanMembresia.MENSUAL

        // diasParaVencer and venceCompleto are filled only alongside the VENCE_PRONTO banner, and
        // venceCorto only with the VENCE chip, so all three are null whenever another banner or
        // chip wins.
        return MembresiaUi(
            chip = chip,
            venceCorto = if (chip == ChipMembresia.VENCE && cubreHasta != null) MembresiaLogica.fechaCorta(cubreHasta, zona) else null,
            plan = plan,
            monto = monto?.let { MembresiaLogica.montoCorto(it) },
            sufijo =
                when (plan) {
                    PlanMembresia.MENSUAL -> SufijoPrecio.MES
                    PlanMembresia.ANUAL -> SufijoPrecio.ANIO
                    // The founder plan is labelled AHORA instead of a period, and a null plan gets
                    // no suffix.
                    PlanMembresia.FUNDADOR -> SufijoPrecio.AHORA
                    null -> null
                },
            textoFundador = base == EstadoMembresia.FUNDADOR_SIN_PAGOS,
            filas = filas,
            banner = aviso,
            diasParaVencer = if (aviso == BannerMembresia.VENCE_PRONTO) resumen.diasParaVencer else null,
            venceCompleto =
                if (aviso ==
                    BannerMembresia.VENCE_PRONTO
                ) {
                    cubreHasta?.let { MembresiaLogica.fecha(it, zona) }
                } else {
                    null
                },
            botones = botones,
            nota = notaBoton,
            planSugerido = planRechazado,
            historial = historial(pagos, zona),
        )
    }

    /**
     * Sorts newest first, drops payments in the DESCONOCIDO state and formats the rest. The date
     * prefers creation time over approval time, the opposite order from fechaPago in construir,
     * and becomes an empty string when both are missing.
     */
    fun historial(pagos: List<PagoMembresia>, zona: TimeZone = MembresiaLogica.ZONA): List<FilaHistorial> =
        ordenarPagosRecientesPrimero(pagos)
            .filter { it.estado != EstadoPago.DESCONOCIDO }
            .map { pago ->
                FilaHistorial(
                    id = pago.id,
                    plan = pago.plan,
                    monto = MembresiaLogica.montoTexto(pago.monto),
                    fecha = (pago.creado ?: pago.aprobadoEn)?.let { MembresiaLogica.fecha(it, zona) }.orEmpty(),
                    estado = pago.estado,
                    comprobante = pago.cubre,
                    enRevision = pago.enRevision,
                )
            }
}
