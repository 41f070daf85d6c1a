/*
 * Calls submitAppointment directly, with every form field passed as a MutableState, and checks
 * what reaches Firestore, the success callback and the shared flags. limpiar signs each test in:
 * it clears persistence, signs out, and turns a Google account built from an Intent into a
 * Firebase credential. enviar runs the call in runBlocking and passes that scope. When a
 * ConsultaPara is given, it invokes the callback the function left in enviarCon, then idles the
 * main looper so writes and state updates land before the assertions.
 */
package com.dalverio.app.ui.screens

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import com.dalverio.app.data.ConsultaPara
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.dalverio.app.ui.components.PuntoVisita
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubmitAppointmentTest {
    /**
     * A getter, so each use reads FirebaseFirestore.getInstance() anew.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * The id d1 reappears in the conversation document id and in PacientesRepository.seguimiento.
     */
    private val doctor = Doctor("d1", "Dra. Luz", "Medicina general", "medicos", "Consultorio", 0.0, 0, 0.0, 500, 900)

    private val enviando = mutableStateOf(false)
    private val errorEnvio = mutableStateOf(false)
    private val enviarCon = mutableStateOf<((ConsultaPara) -> Unit)?>(null)
    private val consentimiento = mutableStateOf(true)
    /**
     * exito holds the four values passed to the success callback; null means the callback never
     * ran.
     */
    private var exito: List<Any>? = null

    @Before
    fun limpiar() {
        db.clearPersistence()
        FirebaseAuth.getInstance().signOut()
        ShadowLooper.idleMainLooper()
        // The account comes from an Intent carrying an email extra. Its idToken becomes a Firebase
        // credential, so currentUser is set in every test.
        val cuenta = Tasks.await(GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", "ana@correo.mx")))
        Tasks.await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(cuenta.idToken, null)))
    }

    /** Envía el formulario y, con [para], elige para quién; espera a que termine. */
    private fun enviar(mensaje: String, para: ConsultaPara? = null) {
        runBlocking {
            submitAppointment(
                mensaje, doctor, "", { n, f, h, m -> exito = listOf(n, f, h, m) }, enviando, errorEnvio,
                mutableStateOf("Ana Ruiz"), mutableStateOf("5 ene 2027"), mutableStateOf("11:00"), mutableStateOf(Modality.HOTEL),
                enviarCon, mutableStateOf("34"), mutableStateOf("fiebre"), mutableStateOf("Hotel Sol"), mutableStateOf("204"),
                mutableStateOf(""), mutableStateOf(PuntoVisita(20.63, -87.07, pin = true)), consentimiento, this,
            )
            // Sending pauses until someone is chosen: submitAppointment leaves a chooser callback
            // in enviarCon, and calling it with para finishes the send. The !! expects the call to
            // have set it.
            if (para != null) enviarCon.value!!(para)
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the whole solicitudes collection; the tests expect it to be empty or to hold exactly
     * one document.
     */
    private fun solicitudes() = Tasks.await(db.collection("solicitudes").get())

    @Test
    fun exito_alElegirGuardaLaSolicitudYEscribeEnElChat() {
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Nada se guarda ni va al chat hasta elegir para quién.
        enviar("SOLICITUD DE CITA EN HOTEL")
        assertTrue(solicitudes().isEmpty)
        assertNull(exito)

        enviar("SOLICITUD DE CITA EN HOTEL", ConsultaPara.YO)
        val solicitud = solicitudes().documents.single()
        assertEquals(uid, solicitud.getString("pacienteUid"))
        // direccionVisita joins the hotel name and the room, giving "Hotel Sol, 204". latVisita
        // comes from the PuntoVisita latitude 20.63.
        assertEquals("Hotel Sol, 204", solicitud.getString("direccionVisita"))
        assertEquals(20.63, solicitud.get("latVisita"))
        assertTrue("d1" in PacientesRepository.seguimiento.value)
        assertEquals(listOf("Ana Ruiz", "5 ene 2027", "11:00", Modality.HOTEL), exito)
        assertFalse(enviando.value)
        // The conversation id is the patient uid, "_", and the doctor id, as in uid_d1.
        val conv = Tasks.await(db.collection("conversaciones").document("${uid}_d1").get())
        assertEquals("SOLICITUD DE CITA EN HOTEL", conv.getString("ultimoTexto"))
        assertEquals(mapOf("tipo" to "yo"), conv.get("consultaPara"))
    }

    @Test
    fun fallos_marcanErrorSinAbrirElChat() {
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Sin consentimiento no se guarda la solicitud ni se escribe el mensaje.
        consentimiento.value = false
        // With consentimiento false, the send sets errorEnvio, clears enviando, and writes neither
        // the request nor the chat.
        enviar("hola", ConsultaPara.YO)
        assertTrue(errorEnvio.value)
        assertFalse(enviando.value)
        assertTrue(solicitudes().isEmpty)
        assertFalse(Tasks.await(db.collection("conversaciones").document("${uid}_d1").get()).exists())

        // Un mensaje vacío no se envía: el error vuelve y no hay éxito.
        consentimiento.value = true
        // A message of only spaces counts as empty: errorEnvio is set and the success callback
        // does not run.
        enviar("   ", ConsultaPara.YO)
        assertTrue(errorEnvio.value)
        assertNull(exito)
    }
}
