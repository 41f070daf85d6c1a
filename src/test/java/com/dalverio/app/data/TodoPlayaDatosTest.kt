/*
 * Runs PromocionesRepository and NegociosRepository under Robolectric against Firestore's local
 * cache. Each test writes documents without awaiting them and triggers the repository. It then
 * drains the main looper so the queued callbacks run before it reads the exposed state values.
 * Persistence is cleared before every test, so documents from one case never appear in another.
 */
package com.dalverio.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TodoPlayaDatosTest {
    private val db get() = FirebaseFirestore.getInstance()
    private val contexto get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun limpiar() {
        // Wipes the cache of the singleton instance so each test sees only the documents it writes
        // itself.
        db.clearPersistence()
    }

    @Test
    fun promocionesPublicadasYVigentesEnOrdenDestacadaOrdenNombre() {
        val promos = db.collection("promociones")
        promos.document("beta").set(mapOf("publicado" to true, "negocio" to "beta", "titulo" to "t", "orden" to 2))
        promos.document("alfa").set(mapOf("publicado" to true, "negocio" to "Alfa", "titulo" to "t", "orden" to 2))
        promos.document("destacada").set(mapOf("publicado" to true, "negocio" to "zeta", "titulo" to "t", "orden" to 9, "destacada" to true))
        promos.document("primera").set(mapOf("publicado" to true, "negocio" to "x", "titulo" to "t", "orden" to 1))
        promos.document("vencida").set(mapOf("publicado" to true, "negocio" to "v", "titulo" to "t", "vigenciaHasta" to Timestamp(Date(1_000))))
        promos.document("borrador").set(mapOf("publicado" to false, "negocio" to "b", "titulo" to "t"))
        promos.document("sinTitulo").set(mapOf("publicado" to true, "negocio" to "s"))

        PromocionesRepository.reintentar(contexto)
        ShadowLooper.idleMainLooper()

        // The expected order follows from the data. The featured promo comes first despite orden
        // 9, then ascending orden puts 1 before 2, and the two orden-2 ties go by business name,
        // Alfa before beta. The draft, the promo whose vigenciaHasta is one second after the
        // epoch, and the one without titulo are all left out.
        assertEquals(listOf("destacada", "primera", "alfa", "beta"), PromocionesRepository.promociones.value.map { it.id })
        assertFalse(PromocionesRepository.cargando.value)
        assertFalse(PromocionesRepository.error.value)
    }

    @Test
    fun negociosPublicadosConservanSuSuspension() {
        val negocios = db.collection("negocios")
        negocios.document("uno").set(mapOf("publicado" to true, "nombre" to "Uno"))
        negocios.document("dos").set(mapOf("publicado" to true, "nombre" to "Dos", "suspendido" to true))
        negocios.document("tres").set(mapOf("publicado" to false, "nombre" to "Tres"))

        NegociosRepository.stop()
        NegociosRepository.start(contexto)
        ShadowLooper.idleMainLooper()

        val porId = NegociosRepository.porId.value
        // Only published businesses are kept. A suspended one still appears in porId but reports
        // recibeMensajes false, while the unsuspended one receives messages.
        assertEquals(setOf("uno", "dos"), porId.keys)
        assertTrue(porId.getValue("uno").recibeMensajes)
        assertTrue(porId.getValue("dos").suspendido)
        assertFalse(porId.getValue("dos").recibeMensajes)
    }
}
