/*
 * Exercises CitasRepository against the default Firestore and FirebaseAuth instances under
 * Robolectric, where task callbacks are delivered on the main looper. Each test seeds documents in
 * the citas collection with set and Tasks.await, then calls a repository method with a callback.
 * It then drains the main looper with ShadowLooper.idleMainLooper before asserting, because the
 * callbacks only run once the looper is idled. The Before hook clears persistence and signs out,
 * so each test starts without a session, and entrar signs a user in only when a test needs one.
 */
package com.dalverio.app.data

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CitasRepositoryTest {
    /**
     * A getter, not a stored value, so each use calls FirebaseFirestore.getInstance() again
     * instead of keeping one reference for the whole test object.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * One hour in milliseconds; times are built as multiples of it, for example 48 * hora is two
     * days ahead.
     */
    private val hora = 3_600_000L

    @Before
    fun limpiar() {
        // Clears data, signs out and then idles the looper, so callbacks queued by these two calls
        // run before the test body starts.
        db.clearPersistence()
        FirebaseAuth.getInstance().signOut()
        ShadowLooper.idleMainLooper()
    }

    private fun entrar(): String {
        // The account comes from an intent that carries only an email extra; its idToken becomes a
        // Google credential for Firebase, and currentUser!! relies on Tasks.await having finished
        // the sign-in.
        val cuenta = Tasks.await(GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", "ana@correo.mx")))
        Tasks.await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(cuenta.idToken, null)))
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Replaces the whole document with datos and waits for the write, so later reads and listeners
     * see it.
     */
    private fun cita(id: String, datos: Map<String, Any?>) = Tasks.await(db.collection("citas").document(id).set(datos))

    @Test
    fun escucharMisCitas_mapeaOrdenaYDescartaSinInicio() {
        // Two days ahead, so both seeded citas lie in the future; tarde starts one hour after
        // temprano.
        val t0 = System.currentTimeMillis() + 48 * hora
        cita("tarde", mapOf("pacienteUid" to "p", "doctorNombre" to "Dra. Luz", "inicio" to Timestamp(Date(t0 + hora)),
            "estado" to "agendada", "consultaPara" to mapOf("tipo" to "yo")))
        cita("temprano", mapOf("pacienteUid" to "p", "inicio" to Timestamp(Date(t0)), "duracionMin" to 45L, "estado" to "atendida"))
        // sinInicio has no inicio, so the listener must drop it.
        cita("sinInicio", mapOf("pacienteUid" to "p", "estado" to "agendada"))
        // ajena belongs to another pacienteUid, so it must not appear for p.
        cita("ajena", mapOf("pacienteUid" to "otro", "inicio" to Timestamp(Date(t0))))
        var recibidas: List<Cita>? = null
        // Starts as true, so the assertion below only passes if the callback actually ran and
        // reported no error.
        var error = true
        // The returned function detaches the listener; it is called at the end of the test.
        val quitar = CitasRepository.escucharMisCitas("p") { l, e -> recibidas = l; error = e }
        ShadowLooper.idleMainLooper()
        assertFalse(error)
        // The citas come back ordered by inicio: temprano (t0) precedes tarde (t0 + 1 h), although
        // it was seeded second.
        assertEquals(listOf("temprano", "tarde"), recibidas!!.map { it.id })
        assertEquals(45, recibidas!![0].duracionMin)
        // tarde was stored without duracionMin, and the mapped value is 30.
        assertEquals(30, recibidas!![1].duracionMin)
        assertEquals(ConsultaPara.YO, recibidas!![1].consultaPara)
        assertEquals("Dra. Luz", recibidas!![1].doctorNombre)
        quitar()
    }

    @Test
    fun cancelar_exigeSesionYMarcaCanceladaPaciente() {
        cita("c1", mapOf("pacienteUid" to "p", "inicio" to Timestamp(Date()), "estado" to "agendada"))
        var ok: Boolean? = null
        // The first attempt runs without a session: it reports false and leaves estado as
        // agendada.
        CitasRepository.cancelar("c1") { ok = it }
        ShadowLooper.idleMainLooper()
        assertEquals(false, ok)
        assertEquals("agendada", Tasks.await(db.collection("citas").document("c1").get()).getString("estado"))

        // After signing in, the same call succeeds and writes cancelada_paciente.
        entrar()
        CitasRepository.cancelar("c1") { ok = it }
        ShadowLooper.idleMainLooper()
        assertEquals(true, ok)
        assertEquals("cancelada_paciente", Tasks.await(db.collection("citas").document("c1").get()).getString("estado"))
    }

    @Test
    fun agendar_escribeLosCamposDeLaCitaYRespetaLaFichaNoPublicada() {
        val uid = entrar()
        // The conversation id is the signed-in uid plus _d1; its document only holds consultaPara.
        val conversacion = Conversacion("${uid}_d1", "d1", uid, "Dr. Conv", "Ana", "", null)
        Tasks.await(db.collection("conversaciones").document(conversacion.id).set(mapOf("consultaPara" to mapOf("tipo" to "yo"))))
        // The profile name has surrounding spaces, and the stored doctorNombre is this name
        // trimmed, not the name held in the Conversacion.
        Tasks.await(db.collection("medicos").document("d1").set(mapOf("publicado" to true, "nombre" to " Dra. Ficha ")))
        val inicio = Date(System.currentTimeMillis() + 24 * hora)
        var resultado: ResultadoCita? = null
        // The place text " Calle 1 " is expected back trimmed as lugarTexto.
        CitasRepository.agendar(conversacion, inicio, 30, "domicilio", " Calle 1 ", "nota", { resultado = it })
        ShadowLooper.idleMainLooper()
        assertEquals(ResultadoCita.LISTA, resultado)
        // single() also checks that exactly one cita was written for this patient.
        val doc = Tasks.await(db.collection("citas").whereEqualTo("pacienteUid", uid).get()).documents.single()
        assertEquals(uid, doc.getString("creadoPorUid"))
        assertEquals("Calle 1", doc.getString("lugarTexto"))
        assertEquals("Dra. Ficha", doc.getString("doctorNombre"))
        assertEquals("agendada", doc.getString("estado"))
        assertEquals(conversacion.id, doc.getString("conversacionId"))
        assertEquals(inicio, doc.getTimestamp("inicio")!!.toDate())

        // set replaces the whole document, so publicado becomes false and nombre is gone.
        Tasks.await(db.collection("medicos").document("d1").set(mapOf("publicado" to false)))
        resultado = null
        CitasRepository.agendar(conversacion, inicio, 30, "domicilio", "", "", { resultado = it })
        ShadowLooper.idleMainLooper()
        assertEquals(ResultadoCita.FICHA_NO_PUBLICADA, resultado)
        // Una modalidad desconocida se rechaza sin escribir.
        CitasRepository.agendar(conversacion, inicio, 30, "playa", "", "", { resultado = it })
        // No looper idle precedes this assertion, so the ERROR for the unknown modalidad is
        // delivered synchronously, replacing the earlier FICHA_NO_PUBLICADA.
        assertEquals(ResultadoCita.ERROR, resultado)
        // No document with that modalidad was written.
        assertNull(Tasks.await(db.collection("citas").whereEqualTo("modalidad", "playa").get()).documents.firstOrNull())
    }
}
