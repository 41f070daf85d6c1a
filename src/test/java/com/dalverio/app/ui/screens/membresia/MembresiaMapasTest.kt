/*
 * Tests that membership payments are turned into screen state, on a fixed clock. ui() summarizes
 * the payments with MembresiaLogica.resumen at `ahora`, then passes that summary, the same
 * payments and the UTC zone to MembresiaUiMapa.construir. Each test then checks the chip, banner,
 * buttons, rows, note and history that result. The last test checks ComprobanteMapa.construir on
 * its own, for a single approved payment.
 */
package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.EstadoPago
import com.dalverio.app.data.pagos.MembresiaLogica
import com.dalverio.app.data.pagos.PagoMembresia
import com.dalverio.app.data.pagos.PlanMembresia
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** MembresiaUiMapa (chip, rows, banner, buttons, note, history) and ComprobanteMapa. */
class MembresiaMapasTest {
    /**
     * A fixed instant in epoch milliseconds, so every payment date and the summary share one
     * clock.
     */
    private val ahora = 1_750_000_000_000L
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private val dia = 24L * 3600_000L
    /**
     * This zone is handed to both mappers, so the formatted dates do not depend on the machine's
     * zone.
     */
    private val utc = TimeZone.getTimeZone("UTC")

    /**
     * creadoHace is subtracted from `ahora` and hastaEn is added to it. With no hastaEn,
     * periodoHasta stays null. Only APROBADO payments get an aprobadoEn.
     */
    private fun pago(id: String, estado: EstadoPago, creadoHace: Long, hastaEn: Long? = null, plan: String = "mensual") =
        PagoMembresia(
            id = id, doctorId = "d", planId = plan, monto = 1500.0, estado = estado, mpPaymentId = "MP#$id 9",
            creado = Date(ahora - creadoHace), aprobadoEn = if (estado == EstadoPago.APROBADO) Date(ahora - creadoHace) else null,
            periodoDesde = Date(ahora - creadoHace), periodoHasta = hastaEn?.let { Date(ahora + it) },
            aplicado = true, doctorNombre = "",
        )

    private fun ui(vararg pagos: PagoMembresia) =
        MembresiaUiMapa.construir(MembresiaLogica.resumen(pagos.toList(), ahora), pagos.toList(), utc)

    @Test fun sinPago() {
        val u = ui()
        assertEquals(ChipMembresia.SIN_PAGO, u.chip)
        assertEquals(listOf(BotonMembresia(AccionMembresia.PAGAR, primario = true)), u.botones)
        assertNull(u.banner)
        assertEquals(PlanMembresia.MENSUAL, u.planSugerido)
    }

    @Test fun activa_conHistorialYComprobante() {
        // Approved a day ago on the annual plan, covered until 20 days from now.
        val aprobado = pago("a", EstadoPago.APROBADO, dia, hastaEn = 20 * dia, plan = "anual")
        val rechazado = pago("r", EstadoPago.RECHAZADO, 2 * dia)
        val u = ui(aprobado, rechazado)
        assertEquals(ChipMembresia.ACTIVA, u.chip)
        assertEquals(PlanMembresia.ANUAL, u.plan)
        assertEquals("$1,500", u.monto)
        assertEquals(SufijoPrecio.ANIO, u.sufijo)
        assertEquals(listOf(EtiquetaFila.CUBRE_HASTA, EtiquetaFila.ULTIMO_PAGO), u.filas.map { it.etiqueta })
        // With 20 days of coverage left, the next-month button is expected to be disabled.
        assertEquals(BotonMembresia(AccionMembresia.PAGAR_SIGUIENTE_MES, primario = false, habilitado = false), u.botones.single())
        assertEquals(NotaBoton.SIGUIENTE_DESDE, u.nota)
        assertEquals(listOf("a" to true, "r" to false), u.historial.map { it.id to it.comprobante })
    }

    @Test fun rechazo_venceProntoYPendiente() {
        val rechazo = ui(pago("r", EstadoPago.RECHAZADO, dia, plan = "anual"))
        assertEquals(BannerMembresia.RECHAZO, rechazo.banner)
        assertEquals(AccionMembresia.REINTENTAR, rechazo.botones.single().accion)
        assertEquals(PlanMembresia.ANUAL, rechazo.planSugerido)

        // Approved 25 days ago and covered for 3 more days, which should give the VENCE chip and
        // diasParaVencer 3.
        val vence = ui(pago("a", EstadoPago.APROBADO, 25 * dia, hastaEn = 3 * dia))
        assertEquals(ChipMembresia.VENCE, vence.chip)
        assertEquals(BannerMembresia.VENCE_PRONTO, vence.banner)
        assertEquals(3, vence.diasParaVencer)
        assertTrue(vence.botones.single().habilitado)

        // 3,600,000 ms is one hour ago.
        val pendiente = ui(pago("p", EstadoPago.PENDIENTE, 3600_000L))
        assertEquals(ChipMembresia.PAGO_PENDIENTE, pendiente.chip)
        assertEquals(BannerMembresia.PENDIENTE, pendiente.banner)
        assertEquals(listOf(AccionMembresia.ACTUALIZAR), pendiente.botones.map { it.accion })
        assertEquals(NotaBoton.NO_PAGUES_OTRA_VEZ, pendiente.nota)
    }

    @Test fun comprobante() {
        val c = ComprobanteMapa.construir(pago("a", EstadoPago.APROBADO, dia, hastaEn = 20 * dia), nombreRespaldo = " Dra. Ruiz ", zona = utc)
        assertEquals("$1,500.00", c.monto)
        // The payment id "MP#a 9" is expected to become "MPa9", with the '#' and the space
        // dropped.
        assertEquals("comprobante-MPa9.pdf", c.nombreArchivo)
        assertEquals(
            listOf(EtiquetaComprobante.MEDICO, EtiquetaComprobante.PLAN, EtiquetaComprobante.PERIODO, EtiquetaComprobante.FECHA_PAGO, EtiquetaComprobante.OPERACION),
            c.filas.map { it.etiqueta },
        )
        assertEquals("Dra. Ruiz", c.filas.first().texto)
        assertEquals(PlanMembresia.MENSUAL, c.filas[1].plan)
        // The plan row carries the plan value rather than text.
        assertFalse(c.filas.any { it.etiqueta == EtiquetaComprobante.PLAN && it.texto != null })
    }
}
