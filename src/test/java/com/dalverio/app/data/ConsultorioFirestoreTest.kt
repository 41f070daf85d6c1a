/*
 * Drives PanelMedicoRepository's role detection and CitasRepository's clinic agenda against
 * Firestore and FirebaseAuth under Robolectric. Writes and sign-ins here are not awaited:
 * ShadowLooper.idleMainLooper runs the queued tasks and listeners, and results are then read
 * through Task.result. The Before hook signs out, clears data and calls iniciarAcceso with the
 * application. After that, consulta, esMedico, consultorioId and cacheRol follow each later
 * sign-in, so the tests only change the session and read those values.
 */
package com.dalverio.app.data

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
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
import java.util.Date

/** Rol de la cuenta (PanelMedicoRepository) y agenda del consultorio (CitasRepository) contra los stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConsultorioFirestoreTest {
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun limpiar() {
        FirebaseAuth.getInstance().signOut()
        db.clearPersistence()
        // Started after signOut and clearPersistence, so it begins from a signed-out user with no
        // data.
        PanelMedicoRepository.iniciarAcceso(RuntimeEnvironment.getApplication())
        ShadowLooper.idleMainLooper()
    }

    private fun entrar(email: String): String {
        // Sign-in is not awaited; the idle below lets it finish before currentUser!! is read.
        val cuenta = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", email)).result
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(cuenta.idToken, null))
        ShadowLooper.idleMainLooper()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** uid de la cuenta, sin dejarla con sesión. */
    private fun uidDe(email: String) = entrar(email).also { FirebaseAuth.getInstance().signOut(); ShadowLooper.idleMainLooper() }

    @Test
    fun rolDeDuenoEquipoYPaciente() {
        // With no session yet, the role lookup reports PENDIENTE.
        assertEquals(ConsultaRol.PENDIENTE, PanelMedicoRepository.consulta.value)

        // The owner's uid is learned first, so the medico document can be keyed by it before the
        // owner signs in; the unawaited set is flushed by the idle inside entrar.
        val duena = uidDe("duena@example.com")
        db.collection("medicos").document(duena).set(mapOf("publicado" to true))
        entrar("duena@example.com")
        // An owner is a doctor whose consultorioId and cached role both equal their own uid.
        assertEquals(ConsultaRol.LISTA, PanelMedicoRepository.consulta.value)
        assertTrue(PanelMedicoRepository.esMedico.value)
        assertEquals(duena, PanelMedicoRepository.consultorioId.value)
        assertEquals(duena, PanelMedicoRepository.cacheRol.value)

        // The invitation is keyed by the team member's email and points at the owner's doctorId.
        db.collection("invitaciones").document("equipo@example.com").set(mapOf("doctorId" to duena))
        entrar("equipo@example.com")
        // A team member is not a doctor, yet resolver still gives MEDICO mode from the session,
        // the owner's consultorioId, the lookup state and the cache.
        assertFalse(PanelMedicoRepository.esMedico.value)
        assertEquals(duena, PanelMedicoRepository.consultorioId.value)
        assertEquals(ModoApp.MEDICO, RolLogica.resolver(true, PanelMedicoRepository.consultorioId.value, PanelMedicoRepository.consulta.value, PanelMedicoRepository.cacheRol.value).modo)

        entrar("paciente@example.com")
        // For a plain patient the lookup finishes with no consultorio, and the cache holds the
        // empty string.
        assertEquals(ConsultaRol.LISTA, PanelMedicoRepository.consulta.value)
        assertNull(PanelMedicoRepository.consultorioId.value)
        assertEquals("", PanelMedicoRepository.cacheRol.value)
    }

    /**
     * Reads .result directly, so callers must idle the looper first.
     */
    private fun citas(doctorId: String) =
        db.collection("citas").whereEqualTo("doctorId", doctorId).get().result.documents

    @Test
    fun agendarReprogramarYCambiarEstado() {
        val doc = entrar("doc@example.com")
        db.collection("medicos").document(doc).set(mapOf("publicado" to true, "nombre" to "Dra. Ruiz"))
        db.collection("conversaciones").document("p1_$doc").set(mapOf("pacienteUid" to "p1"))
        val conv = Conversacion("p1_$doc", doc, "p1", "", "Ana", "", null)
        // One day ahead, in milliseconds.
        val manana = System.currentTimeMillis() + 86_400_000L
        val resultados = mutableListOf<ResultadoCita>()
        // Three bookings are queued before a single idle: a valid one, one a minute in the past
        // and one with the unknown modalidad playa.
        CitasRepository.agendar(conv, Date(manana), 30, "consultorio", " Calle 5 ", "", resultados::add)
        CitasRepository.agendar(conv, Date(System.currentTimeMillis() - 60_000), 30, "consultorio", "", "", resultados::add)
        CitasRepository.agendar(conv, Date(manana), 30, "playa", "", "", resultados::add)
        ShadowLooper.idleMainLooper()
        // sorted() orders by enum ordinal, so the order in which callbacks finish does not matter.
        assertEquals(listOf(ResultadoCita.LISTA, ResultadoCita.ERROR, ResultadoCita.ERROR), resultados.sorted())
        // single() confirms that the past and playa attempts wrote nothing.
        val creada = citas(doc).single()
        assertEquals("agendada", creada.getString("estado"))
        assertEquals("Calle 5", creada.getString("lugarTexto"))
        // The cita is booked by the signed-in doctor, so creadoPorUid is the doctor's uid.
        assertEquals(doc, creada.getString("creadoPorUid"))
        assertEquals("Dra. Ruiz", creada.getString("doctorNombre"))

        // A hand-built Cita that mirrors the stored document, with estado agendada.
        val cita = Cita(creada.id, doc, "", conv.id, Date(manana), 30, "consultorio", "", "", "agendada")
        val hechos = mutableListOf<Boolean>()
        // Four calls share one idle: a move to one hour later with 45 minutes, a move of a copy
        // marked atendida, a change to agendada and a change to no_asistio.
        CitasRepository.reprogramar(cita, Date(manana + 3_600_000L), 45, "domicilio", "Hotel", "", hechos::add)
        CitasRepository.reprogramar(cita.copy(estado = "atendida"), Date(manana), 30, "consultorio", "", "", hechos::add)
        CitasRepository.cambiarEstadoConsultorio(cita.id, "agendada", hechos::add)
        CitasRepository.cambiarEstadoConsultorio(cita.id, "no_asistio", hechos::add)
        ShadowLooper.idleMainLooper()
        // Exactly two of the four succeed; Boolean sorting puts false first.
        assertEquals(listOf(false, false, true, true), hechos.sorted())
        // The stored cita shows the 45-minute move one hour later and the no_asistio state.
        val movida = citas(doc).single()
        assertEquals(45L, movida.getLong("duracionMin"))
        assertEquals(manana + 3_600_000L, movida.getTimestamp("inicio")!!.toDate().time)
        assertEquals("no_asistio", movida.getString("estado"))

        // Unpublishing the profile makes the next booking report FICHA_NO_PUBLICADA.
        db.collection("medicos").document(doc).set(mapOf("publicado" to false))
        CitasRepository.agendar(conv, Date(manana), 30, "consultorio", "", "", resultados::add)
        ShadowLooper.idleMainLooper()
        assertEquals(ResultadoCita.FICHA_NO_PUBLICADA, resultados.last())
    }
}
