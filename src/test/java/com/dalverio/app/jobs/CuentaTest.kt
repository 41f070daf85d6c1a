/*
 * Exercises the entry and account flows through MainActivity under Robolectric: the first screen
 * for a patient and for a doctor, Google sign-in completed by feeding a result back to the
 * activity, email-link sign-in, sign-out, account deletion and the language switch. Email links
 * are taken from the FirebaseAuth log with ultimoEnlace, then either pasted into the form or
 * delivered as a VIEW intent to MainActivity. When a test covers two users, it closes the scenario
 * and signs out before signing in the second one and calling arrancar again, so the app starts
 * over with the new auth state. Results are checked both on screen and in FirebaseAuth or the
 * pacientes collection.
 */
package com.dalverio.app.jobs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalverio.app.MainActivity
import com.dalverio.app.PruebaApp
import com.dalverio.app.data.PacientesRepository
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Jobs 1–6: the start, signing in (Google, email link), signing out, deleting the account, the language. */
class CuentaTest : PruebaApp() {
    /**
     * A getter, so each use reads FirebaseAuth.getInstance() at the moment of the call.
     */
    private val auth get() = FirebaseAuth.getInstance()

    /**
     * False once the document is gone, which is how the deletion test checks that the patient
     * record was removed.
     */
    private fun pacienteGuardado(uid: String) =
        Tasks.await(db.collection("pacientes").document(uid).get()).exists()

    /**
     * Takes the last log entry under the FirebaseAuth tag and pulls out its first https token up
     * to whitespace; the !! fails the test if that entry has no such link.
     */
    private fun ultimoEnlace(): String =
        Regex("https://\\S+").find(ShadowLog.getLogsForTag("FirebaseAuth").last().msg)!!.value

    @Test fun arrancaConLaBarraDelPacienteYLaDelMedico() {
        entrar("ana@correo.mx")
        arrancar()
        rule.onNodeWithText("nav_inicio").assertExists()
        rule.onNodeWithText("nav_mensajes").assertExists()
        escenario!!.close()
        // The same start for an owner: the doctor's bar.
        val uid = entrar("dra@correo.mx")
        // A published doctor document for the signed-in uid is what should switch the app to the
        // doctor's bar.
        guardar("medicos/$uid", mapOf("publicado" to true, "nombre" to "Dra. Luz"))
        arrancar()
        rule.onNodeWithText("nav_medico_panel").assertExists()
    }

    @Test fun entraConGoogleYGuardaAlPaciente() {
        val e = arrancar()
        rule.onNodeWithText("continuar_google").performClick()
        e.onActivity { actividad ->
            val pedido = shadowOf(actividad).nextStartedActivityForResult
            // Delivers RESULT_OK with the account built by cuentaGoogle, as if the user had chosen
            // that account.
            shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, cuentaGoogle("ana@correo.mx"))
        }
        rule.waitForIdle()
        // The !! fails the test if no session was set after the result.
        val uid = PacientesRepository.sesion.value!!.uid
        assertTrue(pacienteGuardado(uid))
        rule.onNodeWithText("nav_inicio").assertExists()
    }

    @Test fun entraPorEnlaceDeCorreoPegadoTrasUnCorreoInvalido() {
        arrancar()
        rule.onNodeWithText("acceso_por_correo").performClick()
        rule.onNodeWithText("campo_correo").performTextInput("ana@")
        rule.onNodeWithText("acceso_enviar_enlace").performClick()
        rule.onAllNodesWithText("aviso_correo_invalido").onFirst().assertExists()
        // performTextInput adds to the existing text, so the field becomes the invalid start plus
        // this ending, a complete address.
        rule.onNodeWithText("campo_correo").performTextInput("correo.mx")
        rule.onNodeWithText("acceso_enviar_enlace").performClick()
        // Sent: the resend waits its 30 seconds.
        rule.onNodeWithText("acceso_reintentar_espera 30").assertExists()
        // The link comes from the log entry of the send done just before.
        val enlace = ultimoEnlace()
        rule.onNodeWithText("acceso_pegar_enlace").performScrollTo().performClick()
        rule.onNodeWithText("campo_enlace_correo").performTextInput(enlace)
        rule.onNodeWithText("acceso_completar_enlace").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("ana@correo.mx", auth.currentUser?.email)
    }

    @Test fun enlaceAbiertoConYSinCorreoGuardado() {
        val contexto = ApplicationProvider.getApplicationContext<Context>()
        // The link is sent directly, without the app, and the address is stored just as the form
        // would store it.
        Tasks.await(auth.sendSignInLinkToEmail("ana@correo.mx", ajustes()))
        PacientesRepository.guardarCorreoEnlace(contexto, "ana@correo.mx")
        arrancar(Intent(Intent.ACTION_VIEW, Uri.parse(ultimoEnlace()), contexto, MainActivity::class.java))
        assertEquals("ana@correo.mx", auth.currentUser?.email)
        escenario!!.close()
        auth.signOut()
        // Without the stored address, the dialog asks for it and completes with it.
        Tasks.await(auth.sendSignInLinkToEmail("beto@correo.mx", ajustes()))
        // With the stored address removed, opening the link cannot finish on its own.
        PacientesRepository.borrarCorreoEnlace(contexto)
        arrancar(Intent(Intent.ACTION_VIEW, Uri.parse(ultimoEnlace()), contexto, MainActivity::class.java))
        // No one is signed in yet, because the address is still missing.
        assertNull(auth.currentUser)
        rule.onNodeWithText("aviso_correo_necesario_para_enlace").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("beto@correo.mx")
        // The dialog's buttons: cancel, then complete.
        rule.onAllNodes(hasAnyAncestor(isDialog()) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            .onLast().performClick()
        rule.waitForIdle()
        assertEquals("beto@correo.mx", auth.currentUser?.email)
    }

    /**
     * handleCodeInApp is true so the link is meant to open in the app; the package settings pass
     * false for installing the app and null for a minimum version.
     */
    private fun ajustes() = com.google.firebase.auth.ActionCodeSettings.newBuilder()
        .setUrl("https://app-pacientes.example/acceso").setHandleCodeInApp(true)
        .setAndroidPackageName("com.dalverio.app", false, null).build()

    @Test fun cierraSesionDesdeLaCuenta() {
        entrar("ana@correo.mx")
        arrancar()
        rule.onNodeWithContentDescription("tu_cuenta").performClick()
        rule.onNodeWithText("cerrar_sesion").performClick()
        rule.waitForIdle()
        assertNull(auth.currentUser)
        rule.onNodeWithText("continuar_google").assertExists()
    }

    @Test fun eliminaLaCuentaSalvoLaDeUnMedico() {
        val uid = entrar("dra@correo.mx")
        // A doctor's document (not yet published: she still sees the patient app) refuses the deletion.
        guardar("medicos/$uid", mapOf("publicado" to false))
        arrancar()
        rule.onNodeWithContentDescription("tu_cuenta").performClick()
        rule.onNodeWithText("eliminar_cuenta").performClick()
        // The dialog ancestor tells the confirm button apart from the menu entry that has the same
        // text.
        rule.onNode(hasText("eliminar_cuenta") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // The toast with the refusal message shows the deletion was turned down.
        esperarToast("eliminar_cuenta_es_medico")
        assertNotNull(auth.currentUser)
        escenario!!.close()
        auth.signOut()
        val paciente = entrar("ana@correo.mx")
        arrancar()
        rule.onNodeWithContentDescription("tu_cuenta").performClick()
        rule.onNodeWithText("eliminar_cuenta").performClick()
        rule.onNode(hasText("eliminar_cuenta") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        esperarToast("eliminar_cuenta_listo")
        assertNull(auth.currentUser)
        // The deletion also removed the patient's document.
        assertFalse(pacienteGuardado(paciente))
    }

    /** The deletion runs on a background thread and answers on the main one. */
    private fun esperarToast(texto: String) {
        // Polls for up to 5000 ms, sleeping 20 ms between checks and letting the main looper run
        // through idle().
        val limite = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast() != texto && System.currentTimeMillis() < limite) {
            Thread.sleep(20)
            idle()
        }
        // If the wait timed out, this fails with the expected text and the text actually shown.
        assertEquals(texto, ShadowToast.getTextOfLatestToast())
    }

    @Test fun cambiaDeIdiomaYLaActividadVuelveEnIngles() {
        entrar("ana@correo.mx")
        val e = arrancar()
        rule.onNodeWithContentDescription("idioma").performClick()
        rule.onNodeWithText("idioma_en").performClick()
        rule.waitForIdle()
        // The first locale of the recreated activity's configuration must have the language code
        // en.
        e.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
    }
}
