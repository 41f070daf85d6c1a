package com.dalverio.app.jobs

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dalverio.app.PruebaApp
import com.dalverio.app.data.MedicosRepository
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Trabajos del paciente para encontrar médicos (7–11 y 14 de shared/JOBS.md), desde MainActivity:
 * las fichas publicadas se escriben en `medicos` como lo haría el servidor y el paciente entra con
 * el stand-in de Google.
 */
@Config(qualifiers = "w411dp-h2400dp")
class DescubrirTest : PruebaApp() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun medico(id: String, nombre: String, vararg extra: Pair<String, Any?>) =
        guardar("medicos/$id", mapOf("publicado" to true, "nombre" to nombre, "categoria" to "medicos") + extra)

    /** Entra, arranca la app y abre la categoría [cat] desde el Home. */
    private fun aCategoria(cat: String = "cat_medicos"): String {
        val uid = entrar("paciente@correo.mx")
        arrancar()
        tocar(cat)
        return uid
    }

    private fun tocar(t: String) {
        // Fuera de una lista desplazable (el pie del perfil) se toca sin desplazar.
        rule.onNodeWithText(t).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    private fun hay(t: String, parte: Boolean = false) =
        rule.onAllNodesWithText(t, substring = parte, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Nombres de las tarjetas en pantalla, de arriba abajo. */
    private fun orden(vararg nombres: String) = nombres.mapNotNull { n ->
        rule.onAllNodesWithText(n, useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.let { n to it.boundsInRoot.top }
    }.sortedBy { it.second }.map { it.first }

    private fun atras() {
        escenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun abierto(): Intent = shadowOf(app).nextStartedActivity

    private fun favoritosGuardados(uid: String) = Tasks.await(db.collection("pacientes").document(uid).get()).get("favoritos")

    @Test fun delInicioALaCategoriaYSusResultados() {
        medico("a", "Ana", "especialidad" to "Cardiología")
        medico("b", "Beto", "categoria" to "Dentista", "especialidad" to "Ortodoncia")
        aCategoria("cat_dentistas")
        assertTrue(hay("Dentistas"))
        assertEquals(listOf("Beto"), orden("Ana", "Beto"))
        atras()
        assertTrue(hay("cat_dentistas"))
    }

    @Test fun urgenciasMuestraQuienAtiendeYContactaADomicilio() {
        medico("u", "Uriel", "atiendeUrgencias" to true, "domicilioActivo" to true, "precioDomicilio" to 800)
        medico("c", "Caro", "precioConsultorio" to 400)
        entrar("paciente@correo.mx")
        arrancar()
        // El botón de urgencias se lee por su texto.
        tocar("urgencias_boton")
        assertTrue(hay("lista_urgencias_bajada"))
        assertEquals(listOf("Uriel"), orden("Uriel", "Caro"))
        assertFalse(hay("aud_menor_precio"))
        tocar("contactar")
        // El formulario de cita abre con la visita a domicilio (su selector de lugar).
        assertTrue(hay("agendar_con") && hay("mapa_visita_titulo"))
    }

    @Test fun resultadosEtiquetasMenorPrecioDomicilioYReintento() {
        medico("a", "Ana", "precioConsultorio" to 900, "etiquetas" to listOf("Cardiología"))
        medico("b", "Beto", "precioConsultorio" to 500, "domicilioActivo" to true, "precioDomicilio" to 700)
        medico("c", "Caro", "precioConsultorio" to 0)
        aCategoria()
        tocar("Cardiología")
        assertEquals(listOf("Ana"), orden("Ana", "Beto", "Caro"))
        tocar("Cardiología")
        tocar("aud_menor_precio")
        // Sin precio de consultorio va al final.
        assertEquals(listOf("Beto", "Ana", "Caro"), orden("Ana", "Beto", "Caro"))
        tocar("filtro_domicilio_hotel")
        assertEquals(listOf("Beto"), orden("Ana", "Beto", "Caro"))
        // Demasiados filtros: nada coincide y la lista ofrece quitarlos.
        tocar("Cardiología")
        assertEquals(emptyList<String>(), orden("Ana", "Beto", "Caro"))
        tocar("quitar_filtros")
        assertEquals(listOf("Ana", "Beto", "Caro"), orden("Ana", "Beto", "Caro"))
        // La escucha del directorio falló (como al perder la red): error y reintento.
        @Suppress("UNCHECKED_CAST")
        (MedicosRepository::class.java.getDeclaredField("_error").apply { isAccessible = true }.get(null) as MutableStateFlow<Boolean>).value = true
        rule.waitForIdle()
        assertTrue(hay("aud_directorio_error"))
        assertEquals(emptyList<String>(), orden("Ana", "Beto", "Caro"))
        tocar("reintentar")
        assertFalse(hay("aud_directorio_error"))
        assertEquals(3, orden("Ana", "Beto", "Caro").size)
    }

    @Test fun perfilDatosModalidadContactoChatYEnlaces() {
        medico("l", "Lab Uno", "tipoFicha" to "consulta")
        medico("p", "Paula", "especialidad" to "Pediatría", "consultorio" to "Clínica Sol", "descripcion" to "Atiende niños",
            "precioConsultorio" to 600, "domicilioActivo" to true, "precioDomicilio" to 900,
            "ubicacion" to mapOf("direccionFormateada" to "Calle 10 Norte 123", "lat" to 20.6316, "lng" to -87.0744, "placeId" to "x"),
            "calificacionVerificada" to true, "calificacionDoctoralia" to 4.8, "opinionesDoctoralia" to 20,
            "mostrarDoctoraliaPublico" to true, "urlDoctoralia" to "doctoralia.com.mx/paula")
        aCategoria()
        // Una ficha de consulta: contactar lleva a la pregunta, y atrás vuelve por el perfil a la lista.
        rule.onNodeWithText("Lab Uno", useUnmergedTree = true).performClick()
        tocar("contactar")
        assertTrue(hay("form_acude_en", parte = true))
        atras(); atras()
        rule.onNodeWithText("Paula", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        assertTrue(hay("Atiende niños") && hay("Clínica Sol") && hay("Calle 10 Norte 123"))
        tocar("Doctoralia")
        assertEquals("https://doctoralia.com.mx/paula", abierto().dataString)
        tocar("como_llegar")
        assertTrue(abierto().dataString!!.startsWith("geo:20.6316,-87.0744"))
        // El consultorio se mueve: el mapa recarga y su visor arranca en el lugar nuevo.
        Tasks.await(db.collection("medicos").document("p").update("ubicacion", mapOf("lat" to 20.64, "lng" to -87.08, "direccionFormateada" to "Calle 10 Norte 123")))
        rule.waitForIdle()
        val mapa = buscarWeb(escenario!!)
        shadowOf(mapa).webViewClient.onPageFinished(mapa, mapa.url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(shadowOf(mapa).lastEvaluatedJavascript.contains("iniciar('ver',20.64,-87.08)"))
        rule.waitForIdle()
        tocar("a_domicilio")
        tocar("contactar")
        assertTrue(hay("agendar_con") && hay("mapa_visita_titulo"))
        atras()
        tocar("perfil_escribir_mensaje")
        assertTrue(hay("chat_escribe"))
    }

    @Test fun favoritosCorazonYPantallaConGuardadosYSeguidos() {
        medico("f", "Fer")
        medico("s", "Sara")
        val uid = aCategoria()
        // El servidor apuntó a Sara en el seguimiento (el paciente le pidió cita).
        guardar("pacientes/$uid", mapOf("seguimiento" to listOf("s")))
        rule.onAllNodesWithContentDescription("guardar_favoritos")[0].performClick()
        rule.waitForIdle()
        assertEquals(listOf("f"), favoritosGuardados(uid))
        atras()
        rule.onNodeWithContentDescription("nav_favoritos").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Fer", "FAV_EN_SEGUIMIENTO", "Sara"), orden("Fer", "Sara", "FAV_EN_SEGUIMIENTO"))
        rule.onNodeWithContentDescription("guardado_favoritos").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<String>(), favoritosGuardados(uid))
        assertEquals(listOf("FAV_EN_SEGUIMIENTO", "Sara"), orden("Fer", "Sara", "FAV_EN_SEGUIMIENTO"))
        // Sin guardados ni seguidos, el botón con su texto lleva a explorar desde el Home.
        guardar("pacientes/$uid", mapOf("seguimiento" to emptyList<String>()))
        tocar("fav_explorar")
        assertTrue(hay("cat_medicos"))
    }

    @Test fun lugarDeLaVisitaBuscarPinYMiUbicacion() {
        photon.GeocodificadorLocal.iniciar()
        medico("v", "Vero", "consultorioActivo" to false, "domicilioActivo" to true, "precioDomicilio" to 900)
        aCategoria()
        // Sin consultorio, el contacto de la tarjeta abre la cita a domicilio con su selector de lugar.
        tocar("contactar")
        val campo = rule.onAllNodes(hasSetTextAction() and hasText("busca_domicilio")).onFirst()
        campo.performScrollTo().performTextReplacement("zzzz")
        rule.waitForIdle(); Thread.sleep(500); rule.waitForIdle()
        assertFalse(hay("· Centro"))
        campo.performTextReplacement("Mercado")
        rule.waitUntil(10_000) { rule.waitForIdle(); hay("Calle 10 Norte 123 · Centro") }
        tocar("Calle 10 Norte 123 · Centro")
        assertTrue(hay("Calle 10 Norte 123, Centro"))
        // Elegido el lugar, la lista no vuelve tras la espera de la búsqueda.
        repeat(3) { Thread.sleep(500); rule.waitForIdle() }
        assertFalse(hay("Calle 10 Norte 123 · Centro"))
        // La página del pin: se abre en modo edición; al arrastrar el pin se busca su dirección.
        val web = buscarWeb(escenario!!)
        assertTrue(shadowOf(web).lastLoadedUrl.contains("modo=editar"))
        val puente = shadowOf(web).getJavascriptInterface("MidocUbicacion")
        puente.javaClass.getMethod("onPin", Double::class.java, Double::class.java).invoke(puente, 20.6247, -87.0738)
        rule.waitUntil(10_000) { rule.waitForIdle(); hay("Avenida Benito Juárez 2, Centro") }
        tocar("mapa_ver_externo")
        assertTrue(abierto().dataString!!.startsWith("geo:20.6247,-87.0738"))
        // Mi ubicación: con permiso, la última posición conocida mueve el pin en la página.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var gps: org.robolectric.shadows.ShadowLocationManager? = null
        escenario!!.onActivity { gps = shadowOf(it.getSystemService(LocationManager::class.java)) }
        gps!!.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps!!.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 20.65; longitude = -87.06; time = System.currentTimeMillis()
        })
        tocar("mapa_ubicacion_actual")
        assertTrue(shadowOf(web).lastEvaluatedJavascript + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
            shadowOf(web).lastEvaluatedJavascript.contains("ir(20.65, -87.06, 17, true)"))
    }

    private fun buscarWeb(e: androidx.test.core.app.ActivityScenario<*>): WebView {
        var web: WebView? = null
        fun recorrer(v: View) {
            if (v is WebView) web = v else if (v is ViewGroup) (0 until v.childCount).forEach { recorrer(v.getChildAt(it)) }
        }
        e.onActivity { recorrer(it.window.decorView) }
        return web!!
    }
}
