package com.dalverio.app.jobs

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dalverio.app.PruebaApp
import com.dalverio.app.data.MensajesLeidos
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import java.util.Date

/** Conversaciones (JOBS 16-18): la bandeja del paciente, un hilo y la bandeja del consultorio. */
class ConversacionesTest : PruebaApp() {

    /** Un hilo `paciente_doctor` con su único mensaje, como lo deja el servidor. */
    private fun hilo(paciente: String, doctor: String, doctorNombre: String, autor: String, texto: String, pacienteNombre: String = "Ana", visto: Boolean = false) {
        val id = "${paciente}_$doctor"
        val ahora = Date()
        guardar("conversaciones/$id/mensajes/m1", mapOf("autorUid" to autor, "texto" to texto, "creado" to ahora))
        guardar("conversaciones/$id", mapOf(
            "doctorId" to doctor, "pacienteUid" to paciente, "doctorNombre" to doctorNombre,
            "pacienteNombre" to pacienteNombre, "creado" to ahora, "actualizado" to ahora,
            "ultimoTexto" to texto, "ultimoAutorUid" to autor, "ultimoMensajeId" to "m1",
        ) + if (visto) mapOf("vistoMedico" to ahora) else emptyMap())
    }

    private fun doc(id: String) = Tasks.await(db.collection("conversaciones").document(id).get())

    /**
     * El contador [n] de la pestaña [etiqueta] de la barra inferior; la pestaña oculta su ícono a
     * la accesibilidad, así que se busca en el árbol sin fusionar.
     */
    private fun contador(etiqueta: String, n: String) =
        rule.onNode(hasText(n) and hasAnyAncestor(pestana and hasAnyDescendant(hasText(etiqueta))), useUnmergedTree = true)

    private val pestana = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test fun bandejaDelPacienteConNoLeidosEnLaBarra() {
        val uid = entrar("ana.bandeja@example.com")
        hilo(uid, "dra1", "Dra Ruiz", autor = "dra1", texto = "Llegaron sus estudios")
        hilo(uid, "dr2", "Dr Paz", autor = uid, texto = "Gracias doctor")
        arrancar()
        // Solo el hilo cuyo último mensaje es del médico cuenta como no leído.
        contador("nav_mensajes", "1").assertExists()
        rule.onNode(pestana and hasText("nav_mensajes")).performClick()
        rule.onNodeWithText("Dr Paz").assertExists()
        rule.onNodeWithText("Llegaron sus estudios").performClick()
        // En el hilo la barra se oculta; leerlo descuenta el no leído.
        rule.onNode(hasSetTextAction() and hasText("chat_escribe")).assertExists()
        rule.onNode(pestana and hasText("nav_mensajes")).assertDoesNotExist()
        rule.onNodeWithContentDescription("atras").performClick()
        rule.onNode(pestana and hasText("nav_mensajes")).assertExists()
        contador("nav_mensajes", "1").assertDoesNotExist()

        // Lo leído sigue leído cuando la app arranca de nuevo (la aplicación inicia MensajesLeidos).
        escenario!!.close()
        MensajesLeidos.iniciar(ApplicationProvider.getApplicationContext())
        arrancar()
        rule.onNode(pestana and hasText("nav_mensajes")).assertExists()
        contador("nav_mensajes", "1").assertDoesNotExist()
    }

    @Test fun hiloLeerEnviarBuscarAvisoYParaQuien() {
        val uid = entrar("ana.hilo@example.com")
        hilo(uid, "dra1", "Dra Ruiz", autor = "dra1", texto = "Hola, ¿cómo sigue?")
        arrancar()
        rule.onNode(pestana and hasText("nav_mensajes")).performClick()
        rule.onNodeWithText("Dra Ruiz").performClick()
        rule.onNodeWithText("Hola, ¿cómo sigue?").assertExists()

        // El aviso de privacidad, cerrado, no vuelve al reabrir el hilo.
        rule.onNodeWithText("chat_aviso_privacidad").assertExists()
        rule.onNodeWithContentDescription("chat_cerrar").performClick()
        rule.onNodeWithText("chat_aviso_privacidad").assertDoesNotExist()

        // Un texto en blanco no se envía; el borrador sobrevive a salir del hilo.
        val campo = rule.onNode(hasSetTextAction())
        campo.performTextInput("   ")
        rule.onNodeWithContentDescription("chat_enviar").assertIsNotEnabled()
        campo.performTextReplacement("Sigo mejor")
        rule.onNodeWithContentDescription("atras").performClick()
        rule.onNodeWithText("Dra Ruiz").performClick()
        rule.onNodeWithText("chat_aviso_privacidad").assertDoesNotExist()
        rule.onNode(hasSetTextAction() and hasText("Sigo mejor")).assertExists()
        rule.onNodeWithContentDescription("chat_enviar").performClick()
        rule.waitForIdle()
        assertEquals("Sigo mejor", doc("${uid}_dra1").getString("ultimoTexto"))
        rule.onNode(hasSetTextAction() and hasText("chat_escribe")).assertExists()

        // Búsqueda: dos coincidencias, la siguiente pasa a la segunda.
        rule.onNodeWithContentDescription("chat_buscar").performClick()
        rule.onNode(hasSetTextAction() and hasText("chat_buscar")).performTextInput("sig")
        rule.onNodeWithText("1/2").assertExists()
        rule.onNodeWithContentDescription("chat_siguiente").performClick()
        rule.onNodeWithText("2/2").assertExists()
        rule.onNodeWithContentDescription("chat_cerrar").performClick()

        // Para quién: sin datos de la otra persona no se guarda; con ellos, sí.
        rule.onNodeWithContentDescription("chat_consulta_para").performClick()
        rule.onNodeWithText("cp_para_otra").performClick()
        rule.onNodeWithText("cp_continuar").performClick()
        rule.onNodeWithText("cp_error_nombre").assertExists()
        rule.onNode(hasSetTextAction() and hasText("cp_nombre")).performTextInput("Leo")
        rule.onNode(hasSetTextAction() and hasText("cp_edad")).performTextInput("7")
        rule.onNodeWithText("—").performScrollTo().performClick()
        rule.onNodeWithText("cp_parentescos 0").performClick()
        rule.onNodeWithText("cp_casilla").performScrollTo().performClick()
        rule.onNodeWithText("cp_continuar").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("cp_titulo").assertDoesNotExist()
        val para = doc("${uid}_dra1").get("consultaPara") as Map<*, *>
        assertEquals(listOf("otra", "Leo", 7L, "hijo"), listOf(para["tipo"], para["nombre"], para["edad"], para["parentesco"]))
    }

    @Test fun bandejaDelConsultorioPendientesYVisto() {
        val carla = entrar("carla@example.com", "Carla")
        val medico = entrar("dra.consultorio@example.com", "Dra Luz")
        guardar("medicos/$medico", mapOf("publicado" to true, "name" to "Dra Luz"))
        hilo("paciente1", medico, "Dra Luz", autor = "paciente1", texto = "¿Tiene lugar mañana?", pacienteNombre = "Beto")
        hilo(carla, medico, "Dra Luz", autor = medico, texto = "Nos vemos el lunes", pacienteNombre = "Carla")
        // Visto en otro equipo (`vistoMedico`): la barra no lo cuenta, como su tarjeta.
        hilo("paciente3", medico, "Dra Luz", autor = "paciente3", texto = "Gracias", pacienteNombre = "Dana", visto = true)
        arrancar()
        contador("nav_medico_chats", "1").assertExists()
        rule.onNode(pestana and hasText("nav_medico_chats")).performClick()
        rule.onNodeWithText("Carla").performClick()
        rule.onNodeWithText("Nos vemos el lunes").assertExists()
        rule.onNodeWithContentDescription("atras").performClick()
        rule.onNodeWithText("chat_filtro_pendientes").performClick()
        rule.onNodeWithText("Carla").assertDoesNotExist()
        rule.onNodeWithText("Beto").performClick()
        rule.onNodeWithText("¿Tiene lugar mañana?").assertExists()
        rule.waitForIdle()
        assertNotNull(doc("paciente1_$medico").getTimestamp("vistoMedico"))
        rule.onNodeWithContentDescription("atras").performClick()
        // El filtro sigue en pendientes al volver del hilo.
        rule.onNode(hasText("Beto") and hasText("chat_estado_visto")).assertExists()
        rule.onNodeWithText("Carla").assertDoesNotExist()
        rule.onNode(pestana and hasText("nav_medico_chats")).assertExists()
        contador("nav_medico_chats", "1").assertDoesNotExist()

        // En el mismo equipo entra Carla: lo que leyó el consultorio no cuenta para ella.
        FirebaseAuth.getInstance().signOut()
        entrar("carla@example.com", "Carla")
        rule.waitForIdle()
        contador("nav_mensajes", "1").assertExists()
    }
}
