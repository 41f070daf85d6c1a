/*
 * Tests ConversacionesRepository against Firestore and FirebaseAuth under Robolectric. It covers
 * opening a conversation with a doctor, sending messages, listening to messages and the inbox,
 * changing whom the consultation is for, and marking the conversation seen. Every callback-style
 * call goes through esperar, which runs the action, drains the main looper and returns the
 * captured value. Listeners return a detach function, and the test calls it at the end.
 */
package com.dalverio.app.data

import android.content.Intent
import com.dalverio.app.model.Doctor
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** ConversacionesRepository contra el Firestore sustituto: abrir, enviar, para quién y visto. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConversacionesRepositoryTest {
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Doctor fixture with id doc1; conversation ids are built from the patient uid and this id.
     */
    private val doctor = Doctor("doc1", "Dra. Ruiz", "Pediatría", "pediatria", "Clínica", 5.0, 1, 1.0, 500, null)

    @Before
    fun preparar() {
        db.clearPersistence()
        FirebaseAuth.getInstance().signOut()
    }

    private fun entrar(correo: String): String {
        // displayName travels with the account and reappears as pacienteNombre in the opened
        // conversation.
        val cuenta = Intent().putExtra("email", correo).putExtra("displayName", "Ana Paciente")
        val token = GoogleSignIn.getSignedInAccountFromIntent(cuenta).result.idToken
        return Tasks.await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null))).user!!.uid
    }

    /**
     * Wraps the callback value in a Result; if the callback has not run once the looper is idle,
     * resultado!! throws and fails the test instead of returning a stale value.
     */
    private fun <T> esperar(accion: ((T) -> Unit) -> Unit): T {
        var resultado: Result<T>? = null
        accion { resultado = Result.success(it) }
        ShadowLooper.idleMainLooper()
        return resultado!!.getOrThrow()
    }

    /**
     * Reads the task result directly, which works once esperar or an idle has run the read.
     */
    private fun doc(id: String) = db.collection("conversaciones").document(id).get().result

    @Test
    fun abrirCreaUnaVezYEnviarActualizaLaBandeja() {
        // Without a session, abrir answers null.
        assertNull(esperar<String?> { ConversacionesRepository.abrir(doctor, null, it) })
        val uid = entrar("ana@example.com")
        val id = esperar<String?> { ConversacionesRepository.abrir(doctor, null, it) }
        // The id is the patient uid, an underscore and the doctor id.
        assertEquals("${uid}_doc1", id)
        assertEquals("Ana Paciente", doc(id!!).getString("pacienteNombre"))
        assertEquals("doc1", doc(id).getString("doctorId"))

        // The text is stored trimmed, as the listener later reports "Hola doctora".
        assertTrue(esperar { ConversacionesRepository.enviar(id, "  Hola doctora  ", it) })
        // Text that is blank after trimming is refused.
        assertFalse(esperar { ConversacionesRepository.enviar(id, "   ", it) })
        // Sending to a conversation that was never opened fails.
        assertFalse(esperar { ConversacionesRepository.enviar("${uid}_otro", "Hola", it) })
        // Reabrir no pisa la conversación.
        assertEquals(id, esperar<String?> { ConversacionesRepository.abrir(doctor, null, it) })

        var mensajes: List<MensajeChat>? = null
        val dejar = ConversacionesRepository.escucharMensajes(id) { lista, _ -> mensajes = lista }
        var bandeja: List<Conversacion>? = null
        val dejarBandeja = ConversacionesRepository.escucharBandeja(uid, false) { lista, _ -> bandeja = lista }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Hola doctora"), mensajes!!.map { it.texto })
        assertEquals(uid, mensajes!!.single().autorUid)
        assertNotNull(mensajes!!.single().creado)
        val c = bandeja!!.single()
        // Sending also updates the conversation summary: the last text, the author and the message
        // id match the single message.
        assertEquals("Hola doctora", c.ultimoTexto)
        assertEquals(uid, c.ultimoAutorUid)
        assertEquals(mensajes!!.single().id, c.ultimoMensajeId)
        // With an empty map of read marks, the one message counts as unread for the doctor.
        assertEquals(1, MensajesLeidos.contarSinLeerMedico(bandeja!!, emptyMap()))
        dejar()
        dejarBandeja()
    }

    @Test
    fun paraQuienYVistoSoloSobreConversacionesExistentes() {
        val uid = entrar("ana@example.com")
        val id = esperar<String?> { ConversacionesRepository.abrir(doctor, null, it) }!!
        // The parentesco is taken from PARENTESCOS, so desdeMapa accepts the stored value.
        val otra = ConsultaPara("otra", "Luis", 7, PARENTESCOS.first())
        assertTrue(esperar { ConversacionesRepository.cambiarConsultaPara(id, otra, it) })
        // The value is stored as a map that desdeMapa reads back to an equal value.
        assertEquals(otra, ConsultaPara.desdeMapa(doc(id).get("consultaPara") as Map<*, *>))
        // Changing a conversation that does not exist fails and does not create it.
        assertFalse(esperar { ConversacionesRepository.cambiarConsultaPara("${uid}_nadie", otra, it) })
        assertFalse(doc("${uid}_nadie").exists())

        assertTrue(esperar { ConversacionesRepository.marcarVisto(id, it) })
        // vistoMedico is stored as a Firestore Timestamp.
        assertTrue(doc(id).get("vistoMedico") is Timestamp)
        // An id with no conversation document behind it fails.
        assertFalse(esperar { ConversacionesRepository.marcarVisto("demo_1", it) })
        FirebaseAuth.getInstance().signOut()
        // After sign-out, marking even an existing conversation fails.
        assertFalse(esperar { ConversacionesRepository.marcarVisto(id, it) })
    }
}
