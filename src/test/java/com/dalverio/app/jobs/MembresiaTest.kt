package com.dalverio.app.jobs

import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalverio.app.PruebaApp
import com.dalverio.functions.CrearPreferenciaPago
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Date

/**
 * Membresía del dueño (trabajos 23–25) desde MainActivity: la médica entra con Google, su ficha
 * publicada está en `medicos`, y los pagos y la suscripción los escribe la prueba como el servidor.
 * El stand-in de cobro solo crea preferencias: nunca deja a nadie pagado.
 */
class MembresiaTest : PruebaApp() {
    private val dia = 24L * 3600_000L
    private lateinit var uid: String

    @Before fun cobro() {
        CrearPreferenciaPago.iniciar()
    }

    private fun hay(texto: String, parcial: Boolean = false) =
        rule.onAllNodes(hasText(texto, substring = parcial)).fetchSemanticsNodes().isNotEmpty()

    private fun esperar(texto: String, parcial: Boolean = false) =
        rule.waitUntil(15_000) { hay(texto, parcial) }

    private fun tocar(texto: String, parcial: Boolean = false) {
        esperar(texto, parcial)
        val nodo = rule.onNodeWithText(texto, substring = parcial)
        runCatching { nodo.performScrollTo() } // fuera de una lista no hay nada que desplazar
        nodo.performClick()
        rule.waitForIdle()
    }

    /** Atrás del sistema, de la membresía a la cuenta. */
    private fun atras() {
        escenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(15_000) { !hay("pagos_estado_titulo") }
    }

    /** La dueña con su ficha publicada, en la pantalla de membresía (por su cuenta). */
    private fun alaMembresia(vararg pagos: Pair<String, Map<String, Any?>>) {
        uid = entrar("dra.ruiz@dalverio.test", "Dra. Ruiz")
        guardar("medicos/$uid", mapOf("publicado" to true, "nombre" to "Dra. Ruiz"))
        pagos.forEach { (id, datos) -> guardar("pagos/$id", datos) }
        arrancar()
        tocar("tu_cuenta")
        tocar("pagos_titulo")
        esperar("pagos_estado_titulo")
    }

    /** Un pago como lo deja el servidor: aprobado y aplicado cubre hasta [hastaEnDias]. */
    private fun pago(doctor: String, plan: String, monto: Int, hastaEnDias: Long, aplicado: Boolean = true): Map<String, Any?> {
        val ahora = System.currentTimeMillis()
        return mapOf(
            "doctorId" to doctor, "plan" to plan, "monto" to monto, "estado" to "aprobado",
            "mpPaymentId" to "MP-$plan-$monto", "creado" to Date(ahora - dia), "aprobadoEn" to Date(ahora - dia),
            "periodoDesde" to Date(ahora - dia), "periodoHasta" to Date(ahora + hastaEnDias * dia),
            "aplicado" to aplicado, "doctorNombre" to "Dra. Ruiz",
        )
    }

    /** 23: sin pago por omisión; el pago aprobado propio cubre (uno de otra médica no); la suscripción activa manda. */
    @Test fun estado_desdePagosYSuscripcion() {
        alaMembresia("ajeno" to pago("otraMedica", "anual", 5000, 300))
        esperar("pagos_chip_sin_pago")
        rule.onNodeWithText("pagos_accion_pagar").assertIsEnabled()
        assertFalse(hay("pagos_historial"))

        guardar("pagos/propio", pago(uid, "mensual", 500, 3))
        esperar("pagos_chip_vence", parcial = true)
        assertTrue(hay("pagos_banner_vence_pronto", parcial = true))
        rule.onNodeWithText("pagos_accion_pagar_siguiente_mes").assertIsEnabled()
        assertTrue(hay("pagos_historial"))
        assertTrue(hay("pagos_pago_aprobado"))
        assertTrue(hay("\$500.00 · ", parcial = true))

        guardar("medicos/$uid/privado/suscripcion", mapOf("estadoSuscripcion" to "activa", "proximoCobro" to Date(System.currentTimeMillis() + 30 * dia)))
        esperar("pagos_chip_activa")
        assertFalse(hay("pagos_banner_vence_pronto", parcial = true))
        rule.onNodeWithText("pagos_accion_pagar_siguiente_mes").assertIsNotEnabled()
        assertTrue(hay("pagos_nota_siguiente_desde"))

        // Atrás, la entrada de la cuenta lleva el mismo chip.
        atras()
        esperar("pagos_chip_activa")
    }

    /** 24: hoja de planes → preferencia del stand-in → checkout abierto y ventana pendiente; sin red, el error. */
    @Test fun pagar_abreElCheckoutYQuedaPendiente() {
        alaMembresia()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())

        // Sin servidor de cobro: el error de red en la hoja, y nada abierto.
        CrearPreferenciaPago.detener()
        tocar("pagos_accion_pagar")
        esperar("pagos_hoja_titulo")
        tocar("pagos_hoja_pagar")
        esperar("pagos_error_red")
        assertNull(app.nextStartedActivity)

        // Con el servidor de vuelta (otra dirección): se sale y se vuelve a entrar.
        CrearPreferenciaPago.iniciar()
        atras()
        tocar("pagos_titulo")
        tocar("pagos_accion_pagar")
        tocar("pagos_plan_anual")
        tocar("pagos_hoja_pagar")
        rule.waitUntil(15_000) { app.peekNextStartedActivity() != null }
        val checkout = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(checkout.data!!.host!!.endsWith("mercadopago.com.mx"))
        assertTrue(checkout.data!!.getQueryParameter("pref_id")!!.isNotBlank())

        // La ventana pendiente: pago iniciado, sin pagar otra vez; la preferencia no paga nada.
        esperar("pagos_chip_pendiente")
        assertTrue(hay("pagos_banner_pendiente"))
        assertTrue(hay("pagos_fila_pago_iniciado"))
        assertTrue(hay("pagos_accion_actualizar"))
        assertFalse(hay("pagos_hoja_titulo"))
        assertFalse(hay("pagos_chip_activa"))
    }

    /** 25: el comprobante de un pago que cubre: ver, guardar en PDF, compartir; el pago en revisión no abre ninguno. */
    @Config(shadows = [PdfSinMotor::class])
    @Test fun comprobante_verGuardarYCompartir() {
        alaMembresia()
        guardar("pagos/revision", pago(uid, "mensual", 500, 30, aplicado = false))
        guardar("pagos/cubre", pago(uid, "anual", 5000, 300))
        esperar("pagos_pago_en_revision")

        tocar("\$500.00 · ", parcial = true)
        assertFalse(hay("pagos_comp_titulo"))

        tocar("\$5,000.00 · ", parcial = true)
        esperar("pagos_comp_titulo")
        assertTrue(hay("\$5,000.00"))
        assertTrue(hay("Dra. Ruiz"))
        assertTrue(hay("MP-anual-5000"))

        // Descargas del sistema (Robolectric no trae MediaStore): lo que la app escriba en su primera inserción.
        val contexto = ApplicationProvider.getApplicationContext<android.app.Application>()
        val descargas = ByteArrayOutputStream()
        shadowOf(contexto.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), descargas)
        tocar("pagos_comp_pdf")
        esperar("pagos_comp_guardado")
        val guardado = shadowOf(contexto.contentResolver).insertStatements.single().contentValues
        assertEquals("comprobante-MP-anual-5000.pdf", guardado.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        val texto = descargas.toString(Charsets.UTF_8)
        assertTrue(texto.startsWith("%PDF"))
        listOf("pagos_comp_titulo", "\$5,000.00", "pagos_plan_anual", "MP-anual-5000").forEach { assertTrue(it, texto.contains(it)) }

        tocar("pagos_comp_compartir")
        val hoja = shadowOf(contexto).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, hoja.action)
        @Suppress("DEPRECATION") val envio = hoja.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", envio.type)
        @Suppress("DEPRECATION") val adjunto = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dalverio.app.comprobantes", adjunto.authority)
        assertFalse(hay("pagos_comp_error"))
    }
}

/**
 * Stand-in for PdfDocument's native engine, which Robolectric lacks (its documents start closed):
 * pages are Robolectric's recording canvases, and writeTo writes "%PDF-1.4", the texts drawn on the
 * pages one per line, and "%%EOF".
 */
@Implements(PdfDocument::class)
class PdfSinMotor {
    @RealObject lateinit var real: PdfDocument
    private val textos = mutableListOf<String>()

    @ForType(PdfDocument::class)
    interface Directo { @Direct fun finishPage(pagina: PdfDocument.Page) }

    @Implementation fun nativeCreateDocument(): Long = 1L

    @Implementation fun finishPage(pagina: PdfDocument.Page) {
        val lienzo = Shadow.extract<ShadowLegacyCanvas>(pagina.canvas)
        repeat(lienzo.textHistoryCount) { textos += lienzo.getDrawnTextEvent(it).text }
        reflector(Directo::class.java, real).finishPage(pagina)
    }

    @Implementation fun nativeFinishPage(documento: Long) = Unit

    @Implementation fun nativeWriteTo(documento: Long, salida: OutputStream, trozo: ByteArray) =
        salida.write(("%PDF-1.4\n" + textos.joinToString("") { "$it\n" } + "%%EOF\n").toByteArray())

    @Implementation fun nativeClose(documento: Long) = Unit

    companion object {
        @JvmStatic @Implementation
        fun nativeStartPage(documento: Long, ancho: Int, alto: Int, izq: Int, arriba: Int, der: Int, abajo: Int): Long =
            ReflectionHelpers.getField(Canvas(), "mNativeCanvasWrapper") // un lienzo que graba, del registro de Robolectric
    }
}
