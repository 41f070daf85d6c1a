/*
 * Tests how MedicosRepository turns a medicos document into a Doctor and how its directory follows
 * the collection. fromFirestore is called directly on maps built by ficha and returns null for
 * profiles that must stay hidden. The directory test writes documents, calls reintentar with the
 * application context and drains the main looper. It then reads publicados, cargando, error and
 * filtrar, and finally waits for a pause to expire to see that doctor appear.
 */
package com.dalverio.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MedicosRepositoryTest {
    private val db get() = FirebaseFirestore.getInstance()

    @Before fun limpiar() {
        db.clearPersistence()
        ShadowLooper.idleMainLooper()
    }

    /**
     * A minimal published profile; extra pairs override or add keys.
     */
    private fun ficha(vararg extra: Pair<String, Any?>) = mapOf<String, Any?>("publicado" to true, "nombre" to "Ana") + extra

    @Test fun mapeaLosCamposDeFirestoreALosDelDoctor() {
        // A full profile with a price given as a string, Long counts, a dashed phone, duplicate
        // and blank tags and a location map.
        val d = MedicosRepository.fromFirestore("a", ficha(
            "especialidad" to "Cardiología", "categoria" to "Dentista", "precioConsultorio" to "450.9",
            "domicilioActivo" to true, "precioDomicilio" to 800L, "horario" to " L-V ", "descripcion" to "Hola",
            "whatsapp" to "984-123-4567", "calificacionVerificada" to true, "calificacionDoctoralia" to 4.8,
            "opinionesDoctoralia" to 12L, "mostrarDoctoraliaPublico" to true, "consultorioActivo" to false,
            "zonaDomicilio" to "Centro", "atiendeUrgencias" to true, "etiquetas" to listOf(" Corazón ", "Corazón", ""),
            "ubicacion" to mapOf("calle" to "Calle 10", "colonia" to "Centro", "lat" to 20.64, "lng" to -87.08, "referencias" to "Casa azul"),
        ))!!
        // categoria Dentista maps to the id dentistas.
        assertEquals("dentistas", d.category)
        // The string "450.9" becomes 450, so the fraction is dropped, not rounded.
        assertEquals(450, d.priceClinic)
        assertEquals(800, d.priceHome)
        // Text fields such as horario come back trimmed.
        assertEquals("L-V", d.schedule)
        assertEquals("Hola", d.about)
        // The dashes are stripped and +52 is prefixed to the digits.
        assertEquals("+529841234567", d.phone)
        // With calificacionVerificada set, rating and review counts come from the external rating
        // fields, and 12 fills both count fields.
        assertEquals(4.8, d.rating, 0.0)
        assertEquals(12, d.reviewsCount)
        assertEquals(12, d.doctoraliaReviews)
        assertTrue(d.isDoctoraliaVerified && d.showDoctoraliaPublic && d.isEmergency)
        assertFalse(d.offersClinic)
        assertEquals("Centro", d.homeZone)
        // address joins calle and colonia with a space, and referencias becomes addressNotes.
        assertEquals("Calle 10 Centro", d.address)
        assertEquals("Casa azul", d.addressNotes)
        assertEquals(20.64, d.latitude, 0.0)
        assertEquals(-87.08, d.longitude, 0.0)
        assertTrue(d.hasMapPin)
        // Tags are trimmed and deduplicated, and blanks are removed.
        assertEquals(listOf("Corazón"), d.tags)

        // Sin verificar: ni calificación ni Doctoralia pública; sin domicilio activo no hay precio a domicilio;
        // en el punto central sin placeId la ubicación no es exacta; sin etiquetas queda la especialidad.
        val s = MedicosRepository.fromFirestore("b", ficha(
            "especialidad" to "Pediatría", "calificacionDoctoralia" to 4.8, "mostrarDoctoraliaPublico" to true,
            "precioDomicilio" to 800L, "ubicacion" to mapOf("lat" to 20.6296, "lng" to -87.0739),
        ))!!
        assertEquals(0.0, s.rating, 0.0)
        assertFalse(s.showDoctoraliaPublic)
        assertNull(s.priceHome)
        // With consultorioActivo absent, the clinic counts as offered.
        assertTrue(s.offersClinic)
        assertFalse(s.hasMapPin)
        assertEquals(listOf("Pediatría"), s.tags)
        // The same coordinates with a placeId count as an exact pin.
        assertTrue(MedicosRepository.fromFirestore("c", ficha("ubicacion" to mapOf("lat" to 20.6296, "lng" to -87.0739, "placeId" to "x")))!!.hasMapPin)
    }

    @Test fun soloPublicadosYSinPausaVigente() {
        val ahora = System.currentTimeMillis()
        assertNull(MedicosRepository.fromFirestore("a", ficha("publicado" to false)))
        // publicado given as the string "true" is accepted.
        assertEquals("a", MedicosRepository.fromFirestore("a", ficha("publicado" to "true"))?.id)
        // A pause with no pausaHasta hides the profile.
        assertNull(MedicosRepository.fromFirestore("a", ficha("pausadoPorMedico" to true)))
        // A pause ending in the future hides it, while one that has already ended shows it again.
        assertNull(MedicosRepository.fromFirestore("a", ficha("pausadoPorMedico" to true, "pausaHasta" to Timestamp(Date(ahora + 60_000)))))
        assertEquals("a", MedicosRepository.fromFirestore("a", ficha("pausadoPorMedico" to true, "pausaHasta" to Timestamp(Date(ahora - 1_000))))?.id)
    }

    @Test fun elDirectorioMuestraLosPublicadosYUnaPausaAlVencer() {
        val medicos = db.collection("medicos")
        // Writes are not awaited; the idle after reintentar runs them along with the load.
        medicos.document("a").set(ficha("categoria" to "medicos", "atiendeUrgencias" to true))
        medicos.document("b").set(ficha("nombre" to "Beto", "categoria" to "dentistas"))
        medicos.document("c").set(ficha("publicado" to false))
        // d is paused for one more second, so it is hidden at first and due to appear after the
        // sleep.
        medicos.document("d").set(ficha("nombre" to "Dora", "pausadoPorMedico" to true,
            "pausaHasta" to Timestamp(Date(System.currentTimeMillis() + 1_000))))
        MedicosRepository.reintentar(ApplicationProvider.getApplicationContext())
        ShadowLooper.idleMainLooper()
        assertFalse(MedicosRepository.cargando.value || MedicosRepository.error.value)
        // Only a and b are listed, because c is unpublished and d is paused.
        assertEquals(listOf("a", "b"), MedicosRepository.publicados.value.map { it.id })
        // The category match ignores case, soloUrgencias keeps only atiendeUrgencias, and the name
        // search is trimmed and case-insensitive.
        assertEquals(listOf("b"), MedicosRepository.filtrar(categoryId = "DENTISTAS").map { it.id })
        assertEquals(listOf("a"), MedicosRepository.filtrar(soloUrgencias = true).map { it.id })
        assertEquals(listOf("b"), MedicosRepository.filtrar(busqueda = " bet ").map { it.id })

        // Real time has to pass for the pause to end; idling two more seconds lets delayed work
        // queued on the main looper run.
        Thread.sleep(1_100)
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(listOf("a", "b", "d"), MedicosRepository.publicados.value.map { it.id })
    }
}
