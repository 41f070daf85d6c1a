/*
 * Checks MembresiaLogica.resumen, which turns payments, the current time, an optional subscription
 * and an optional local payment-start time into a membership state and flags such as puedePagar.
 * Every time is an offset from the fixed instant ahora, so the results never depend on the clock.
 * It also covers UrlPago.esValida and PagoMembresia.desdeMapa.
 */
package com.dalverio.app.data.pagos

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** MembresiaLogica's states, the pending window, puedePagar; UrlPago; PagoMembresia.desdeMapa. */
class PagosReglasTest {
    private val ahora = 1_750_000_000_000L
    private val dia = 24L * 3600_000L

    /**
     * creadoHace and hastaEn are millisecond offsets before and after ahora, and aprobadoEn is
     * filled only for APROBADO.
     */
    private fun pago(id: String, estado: EstadoPago, creadoHace: Long, hastaEn: Long? = null, aplicado: Boolean = true, plan: String = "mensual") =
        PagoMembresia(
            id = id, doctorId = "d", planId = plan, monto = 500.0, estado = estado, mpPaymentId = id,
            creado = Date(ahora - creadoHace), aprobadoEn = if (estado == EstadoPago.APROBADO) Date(ahora - creadoHace) else null,
            periodoHasta = hastaEn?.let { Date(ahora + it) }, aplicado = aplicado,
        )

    private fun resumen(vararg pagos: PagoMembresia, suscripcion: SuscripcionDoctor? = null, iniciado: Long? = null) =
        MembresiaLogica.resumen(pagos.toList(), ahora, suscripcion, iniciado)

    @Test fun estados() {
        val sinPago = resumen()
        assertEquals(EstadoMembresia.SIN_PAGO, sinPago.estado)
        assertTrue(sinPago.puedePagar)

        val activa = resumen(pago("a", EstadoPago.APROBADO, dia, hastaEn = 20 * dia))
        assertEquals(EstadoMembresia.ACTIVA, activa.estado)
        assertFalse(activa.puedePagar)

        // An approved payment ending 3 days after ahora gives VENCE_PRONTO with diasParaVencer 3
        // and allows paying again, unlike the 20-day case above.
        val vence = resumen(pago("a", EstadoPago.APROBADO, 25 * dia, hastaEn = 3 * dia))
        assertEquals(EstadoMembresia.VENCE_PRONTO, vence.estado)
        assertEquals(3, vence.diasParaVencer)
        assertTrue(vence.puedePagar)

        assertEquals(EstadoMembresia.VENCIDA, resumen(pago("a", EstadoPago.APROBADO, 40 * dia, hastaEn = -2 * dia)).estado)
        // With no payments the subscription decides. Status cancelada is VENCIDA, activa alone is
        // FUNDADOR_SIN_PAGOS, and activa with suscripcion_mp as third argument is ACTIVA.
        assertEquals(EstadoMembresia.VENCIDA, resumen(suscripcion = SuscripcionDoctor("cancelada", null)).estado)
        assertEquals(EstadoMembresia.FUNDADOR_SIN_PAGOS, resumen(suscripcion = SuscripcionDoctor("activa", null)).estado)
        assertEquals(EstadoMembresia.ACTIVA, resumen(suscripcion = SuscripcionDoctor("activa", null, "suscripcion_mp")).estado)
        // Aprobado sin aplicar: en revisión, no cubre y bloquea pagar.
        val revision = resumen(pago("a", EstadoPago.APROBADO, dia, hastaEn = 20 * dia, aplicado = false))
        assertEquals(EstadoMembresia.SIN_PAGO, revision.estado)
        assertTrue(revision.avisoRevision)
        assertFalse(revision.puedePagar)
    }

    @Test fun pendiente_bloqueaPorCuarentaYOchoHoras() {
        // At 47 hours the payment is inside the 48-hour pending window: estado shows PENDIENTE,
        // base keeps SIN_PAGO, and paying is blocked. At 49 hours paying reopens with the
        // double-payment warning.
        val reciente = resumen(pago("p", EstadoPago.PENDIENTE, 47 * 3600_000L))
        assertEquals(EstadoMembresia.PENDIENTE, reciente.estado)
        assertEquals(EstadoMembresia.SIN_PAGO, reciente.base)
        assertFalse(reciente.puedePagar)
        val viejo = resumen(pago("p", EstadoPago.PENDIENTE, 49 * 3600_000L))
        assertTrue(viejo.puedePagar)
        assertTrue(viejo.avisoPagoDoble)
    }

    @Test fun ventanaLocal_dosMinutosTrasIniciarElPago() {
        // A start one minute ago with no payment recorded gives a PENDIENTE that is only a local
        // mark, while three minutes is past the two-minute window.
        val dentro = resumen(iniciado = ahora - 60_000L)
        assertEquals(EstadoMembresia.PENDIENTE, dentro.estado)
        assertTrue(dentro.soloMarcaLocal)
        assertEquals(EstadoMembresia.SIN_PAGO, resumen(iniciado = ahora - 3 * 60_000L).estado)
        // Un pago registrado después del inicio cierra la ventana.
        assertEquals(EstadoMembresia.SIN_PAGO, resumen(pago("r", EstadoPago.RECHAZADO, 0), iniciado = ahora - 60_000L).estado)
    }

    @Test fun urlPago() {
        assertTrue(UrlPago.esValida("https://www.mercadopago.com.mx/checkout/v1/redirect?pref_id=1"))
        // Rejected cases include null, plain http, an explicit port, user info, a host that only
        // begins with the accepted domain, a trailing-dot host, and a space in the path.
        listOf(
            null, "http://www.mercadopago.com.mx/x", "https://www.mercadopago.com.mx:443/x", "https://u:p@mercadopago.com/x",
            "https://mercadopago.com.evil.example/x", "https://mercadopago.com./x", "https://mercadopago.com/a b",
        ).forEach { assertFalse(it, UrlPago.esValida(it)) }
    }

    @Test fun pagoDesdeMapa() {
        // A map holding only plan is refused with null.
        assertNull(PagoMembresia.desdeMapa("x", mapOf("plan" to "mensual")))
        // The integer monto becomes 499.0, the document id doubles as mpPaymentId, and an approved
        // payment without aplicado is enRevision.
        val p = PagoMembresia.desdeMapa("doc1", mapOf("doctorId" to "d", "plan" to "anual", "monto" to 499, "estado" to "aprobado"))!!
        assertEquals(499.0, p.monto, 0.0)
        assertEquals("doc1", p.mpPaymentId)
        assertEquals(PlanMembresia.ANUAL, p.plan)
        assertTrue(p.enRevision)
        // An unknown estado and plan map to DESCONOCIDO and null, and this payment does not cover
        // even with aplicado true.
        val raro = PagoMembresia.desdeMapa("doc2", mapOf("doctorId" to "d", "plan" to "otro", "estado" to "raro", "aplicado" to true))!!
        assertEquals(EstadoPago.DESCONOCIDO, raro.estado)
        assertNull(raro.plan)
        assertFalse(raro.cubre)
    }
}
