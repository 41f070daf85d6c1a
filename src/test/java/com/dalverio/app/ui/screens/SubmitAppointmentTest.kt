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
    private val db get() = FirebaseFirestore.getInstance()
    private val doctor = Doctor("d1", "Dra. Luz", "Medicina general", "medicos", "Consultorio", 0.0, 0, 0.0, 500, 900)

    private val enviando = mutableStateOf(false)
    private val errorEnvio = mutableStateOf(false)
    private val enviarCon = mutableStateOf<((ConsultaPara) -> Unit)?>(null)
    private val consentimiento = mutableStateOf(true)
    private var exito: List<Any>? = null

    @Before
    fun limpiar() {
        db.clearPersistence()
        FirebaseAuth.getInstance().signOut()
        ShadowLooper.idleMainLooper()
        val cuenta = Tasks.await(GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", "ana@correo.mx")))
        Tasks.await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(cuenta.idToken, null)))
    }

    private fun enviar(mensaje: String) = runBlocking {
        submitAppointment(
            mensaje, doctor, "", { n, f, h, m -> exito = listOf(n, f, h, m) }, enviando, errorEnvio,
            mutableStateOf("Ana Ruiz"), mutableStateOf("5 ene 2027"), mutableStateOf("11:00"), mutableStateOf(Modality.HOTEL),
            enviarCon, mutableStateOf("34"), mutableStateOf("fiebre"), mutableStateOf("Hotel Sol"), mutableStateOf("204"),
            mutableStateOf(""), mutableStateOf(PuntoVisita(20.63, -87.07, pin = true)), consentimiento,
        )
    }

    @Test
    fun exito_guardaLaSolicitudYAlElegirEscribeEnElChat() {
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        enviar("SOLICITUD DE CITA EN HOTEL")
        val solicitud = Tasks.await(db.collection("solicitudes").get()).documents.single()
        assertEquals(uid, solicitud.getString("pacienteUid"))
        assertEquals("Hotel Sol, 204", solicitud.getString("direccionVisita"))
        assertEquals(20.63, solicitud.get("latVisita"))
        assertTrue("d1" in PacientesRepository.seguimiento.value)
        // Nada va al chat hasta elegir para quién.
        assertNull(exito)
        assertFalse(Tasks.await(db.collection("conversaciones").document("${uid}_d1").get()).exists())

        enviarCon.value!!(ConsultaPara.YO)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Ana Ruiz", "5 ene 2027", "11:00", Modality.HOTEL), exito)
        assertFalse(enviando.value)
        val conv = Tasks.await(db.collection("conversaciones").document("${uid}_d1").get())
        assertEquals("SOLICITUD DE CITA EN HOTEL", conv.getString("ultimoTexto"))
        assertEquals(mapOf("tipo" to "yo"), conv.get("consultaPara"))
    }

    @Test
    fun fallos_marcanErrorSinAbrirElChat() {
        consentimiento.value = false
        enviar("hola")
        assertTrue(errorEnvio.value)
        assertNull(enviarCon.value)
        assertTrue(Tasks.await(db.collection("solicitudes").get()).isEmpty)

        // Un mensaje vacío no se envía: el error vuelve y no hay éxito.
        consentimiento.value = true
        enviar("   ")
        assertFalse(errorEnvio.value)
        enviarCon.value!!(ConsultaPara.YO)
        ShadowLooper.idleMainLooper()
        assertTrue(errorEnvio.value)
        assertNull(exito)
    }
}
