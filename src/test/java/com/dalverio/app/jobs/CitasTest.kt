/*
 * Drives patient flows through the Compose UI on top of PruebaApp: asking a doctor for an
 * appointment, asking a consultation-type listing a question, and the appointments screen. Each
 * test seeds Firestore with guardar, signs in with entrar and starts the app with arrancar. It
 * then taps nodes by their text, including keys such as chat_enviar. Finally it reads the
 * solicitudes, conversaciones and citas documents back with Tasks.await to check what the UI
 * wrote.
 */
package com.dalverio.app.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalverio.app.PruebaApp
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pedir y seguir (JOBS 12, 13 y 15): cita → chat, pregunta a una ficha de consulta → chat, y
 * mis citas (próximas / historial, tira de días, cancelar con aviso en el chat, abrir el chat).
 */
class CitasTest : PruebaApp() {
    /** Una ficha publicada, como la deja la consola en `medicos`. */
    private fun ficha(id: String, nombre: String, vararg datos: Pair<String, Any?>) =
        guardar("medicos/$id", mapOf("publicado" to true, "nombre" to nombre, "especialidad" to "Medicina general") + datos)

    /** El nodo de [texto], llevado a la vista si está en una lista que se desplaza. */
    private fun nodo(texto: String) = rule.onNodeWithText(texto).also { n -> runCatching { n.performScrollTo() } }

    /**
     * Waits for idle after the tap so recomposition and navigation finish before the next lookup.
     */
    private fun toca(texto: String) {
        nodo(texto).performClick()
        rule.waitForIdle()
    }

    private fun escribe(campo: String, texto: String) = nodo(campo).performTextInput(texto)

    /** Espera a que [texto] aparezca (las escrituras de los formularios pasan por Dispatchers.IO). */
    private fun espera(texto: String) = rule.waitUntil(10_000) {
        // Matches by substring because the searched text sits inside longer bubbles. waitUntil
        // throws if nothing matches within ten seconds.
        rule.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** El hilo abierto (su redactor a la vista) muestra [texto] en una burbuja. */
    private fun enElChat(texto: String) {
        // Waiting for the composer key proves the thread opened. The request form key must then be
        // gone, so the form did not stay on screen.
        espera("chat_escribe")
        rule.onNodeWithText("chat_vista_solicitud").assertDoesNotExist()
        rule.onNodeWithText(texto, substring = true).assertExists()
    }

    /** Del hilo a la bandeja y de ahí al Home. */
    private fun alHome() = repeat(2) {
        // The two back presses go from thread to inbox and then from inbox to Home. The next steps
        // rely on being at Home, since they tap a category there.
        rule.onNodeWithContentDescription("atras").performClick()
        rule.waitForIdle()
    }

    private fun solicitudes() = Tasks.await(db.collection("solicitudes").get()).documents

    private fun mensajes(hilo: String) =
        Tasks.await(db.collection("conversaciones/$hilo/mensajes").get()).documents.map { it.getString("texto")!! }

    @Test fun pedirCitaEnHotelLlegaAlChatConLaSolicitudGuardada() {
        // The listing offers consultorio and domicilio visits with prices. The test then picks the
        // hotel option.
        ficha("d1", "Dra. Luz", "categoria" to "medicos", "precioConsultorio" to 500L,
            "domicilioActivo" to true, "precioDomicilio" to 900L)
        val uid = entrar("ana@correo.mx", "Ana")
        arrancar()
        toca("cat_medicos")
        toca("contactar")
        toca("en_hotel")
        // Sin nombre, el envío se detiene en el campo.
        nodo("Nombre del paciente").performTextClearance()
        // Consent is ticked so that only the empty name can stop the send.
        toca("form_consentimiento")
        toca("chat_enviar")
        rule.onNodeWithText("Escribe el nombre completo del paciente").assertExists()

        escribe("Nombre del paciente", "Ana Ruiz")
        escribe("Edad", "34")
        toca("Fecha")
        // Picks the clickable calendar cell whose label contains "15,", which is the 15th of the
        // month the picker shows.
        rule.onNode(hasText("15,", substring = true) and hasClickAction()).performClick()
        toca("aceptar")
        toca("14:00")
        escribe("Hotel", "Hotel Sol")
        escribe("Habitación", "204")
        escribe("Motivo de la consulta", "fiebre")
        // Cerrar "para quién" sin elegir no guarda nada.
        toca("chat_enviar")
        espera("cp_titulo")
        toca("cp_atras")
        assertTrue(solicitudes().isEmpty())
        toca("chat_enviar")
        espera("cp_titulo")
        // Continuing with the default choice stores consultaPara as tipo yo, which is checked
        // below.
        toca("cp_continuar")
        enElChat("• Hotel: Hotel Sol, habitación 204")

        val solicitud = solicitudes().single()
        assertEquals(uid, solicitud.getString("pacienteUid"))
        // The stored request joins hotel and room with a comma, while the chat bullet spells them
        // out with habitación.
        assertEquals("Hotel Sol, 204", solicitud.getString("direccionVisita"))
        assertEquals("14:00", solicitud.getString("horaPedida"))
        // fechaPedida starts with the picked day number, 15, followed by a space.
        assertTrue(solicitud.getString("fechaPedida")!!.startsWith("15 "))
        val conv = Tasks.await(db.collection("conversaciones").document("${uid}_d1").get())
        assertEquals(mapOf("tipo" to "yo"), conv.get("consultaPara"))
        val texto = mensajes("${uid}_d1").single()
        assertTrue(texto.startsWith("SOLICITUD DE CITA EN HOTEL"))
        // The message writes the age in years, and each bullet line ends with a newline.
        assertTrue("• Paciente: Ana Ruiz\n• Edad: 34 años\n" in texto && "• Motivo: fiebre\n" in texto)

        // Una segunda solicitud al mismo médico vuelve a abrir el hilo.
        alHome()
        toca("cat_medicos")
        toca("contactar")
        // This time only the reason is typed, yet the send goes through. It adds a second
        // solicitud and a second message to the same uid_d1 thread.
        escribe("Motivo de la consulta", "tos")
        toca("form_consentimiento")
        toca("chat_enviar")
        espera("cp_titulo")
        toca("cp_continuar")
        enElChat("• Motivo: tos")
        assertEquals(2, solicitudes().size)
        assertEquals(2, mensajes("${uid}_d1").size)
    }

    @Test fun preguntarAUnaFichaDeConsultaParaOtraPersonaAbreElChat() {
        // The listing is of the consulta type, so its contact form asks only for a question here.
        ficha("lab1", "Lab Sur", "categoria" to "laboratorios", "tipoFicha" to "consulta")
        val uid = entrar("ana@correo.mx", "Ana Ruiz")
        arrancar()
        toca("cat_laboratorios")
        // useUnmergedTree reaches the name text inside the merged card so that the card opens.
        rule.onNodeWithText("Lab Sur", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        toca("contactar")
        escribe("Tu pregunta", "¿Hacen química sanguínea?")
        toca("form_consentimiento")
        toca("chat_enviar")
        espera("cp_titulo")
        // Fills the form for someone else: name, age 7, the first relationship from the dropdown
        // opened by the — placeholder, and the checkbox, before continuing.
        toca("cp_para_otra")
        escribe("cp_nombre", "Leo Ruiz")
        escribe("cp_edad", "7")
        toca("—")
        toca("cp_parentescos 0")
        toca("cp_casilla")
        toca("cp_continuar")
        enElChat("¿Hacen química sanguínea?")

        val solicitud = solicitudes().single()
        assertEquals("consulta", solicitud.getString("tipoSolicitud"))
        assertEquals("¿Hacen química sanguínea?", solicitud.getString("sintomas"))
        val para = Tasks.await(db.collection("conversaciones").document("${uid}_lab1").get()).get("consultaPara") as Map<*, *>
        // The age comes back as 7L because Firestore stores integers as 64-bit longs.
        assertEquals(listOf("otra", "Leo Ruiz", 7L), listOf(para["tipo"], para["nombre"], para["edad"]))
        // The first message greets the listing by name and introduces the signed-in patient.
        assertTrue(mensajes("${uid}_lab1").single().startsWith("Hola, vi Lab Sur en MiDoc Playa.\nSoy Ana Ruiz."))

        // Una segunda pregunta a la misma ficha vuelve a abrir el hilo.
        alHome()
        toca("cat_laboratorios")
        rule.onNodeWithText("Lab Sur", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        toca("contactar")
        escribe("Tu pregunta", "¿Y el perfil tiroideo?")
        toca("form_consentimiento")
        toca("chat_enviar")
        espera("cp_titulo")
        toca("cp_continuar")
        enElChat("¿Y el perfil tiroideo?")
    }

    @Test fun misCitasProximasHistorialTiraCancelarYChat() {
        val uid = entrar("ana@correo.mx", "Ana Ruiz")
        val hilo = "${uid}_d1"
        // Seeds the thread the appointment points to, which gives the cancel notice and the chat
        // button a conversation to use.
        guardar("conversaciones/$hilo", mapOf("doctorId" to "d1", "pacienteUid" to uid, "doctorNombre" to "Dra. Luz",
            "pacienteNombre" to "Ana Ruiz", "ultimoTexto" to "", "ultimoAutorUid" to "", "actualizado" to Date()))
        val dia = 86_400_000L
        fun cita(id: String, medico: String, inicio: Long, estado: String) = guardar("citas/$id", mapOf(
            "pacienteUid" to uid, "doctorId" to "d1", "doctorNombre" to medico, "conversacionId" to hilo,
            "inicio" to Date(inicio), "duracionMin" to 30L, "modalidad" to "consultorio", "estado" to estado))
        // One appointment is two days ahead and agendada, and the other is three days back and
        // atendida. Only the first belongs under upcoming.
        val inicio = System.currentTimeMillis() + 2 * dia
        cita("c1", "Dra. Luz", inicio, "agendada")
        cita("c2", "Dr. Sol", System.currentTimeMillis() - 3 * dia, "atendida")
        arrancar()
        toca("nav_citas")
        rule.onNodeWithText("Dra. Luz").assertExists()
        rule.onNodeWithText("Dr. Sol").assertDoesNotExist()

        // El día marcado filtra también el historial, hasta ver todos los días.
        rule.onNodeWithContentDescription("tira_con_citas", substring = true).performClick()
        rule.onNodeWithText("Dra. Luz").assertExists()
        toca("citas_pestana_historial")
        // History keeps the day marked on the strip, which has no past appointment, so it shows
        // citas_sin_dia until all days are shown.
        rule.onNodeWithText("citas_sin_dia").assertExists()
        toca("chat_ver_todos_dias")
        rule.onNodeWithText("Dr. Sol").assertExists()
        rule.onNodeWithText("citas_estado_atendida").assertExists()

        toca("citas_pestana_proximas")
        toca("citas_cancelar")
        // Confirming the cancel writes estado cancelada_paciente and posts a notice into the
        // thread.
        toca("citas_cancelar_si")
        rule.onNodeWithText("citas_sin_proximas").assertExists()
        assertEquals("cancelada_paciente", Tasks.await(db.collection("citas").document("c1").get()).getString("estado"))
        // The expected notice is the key followed by the start time, formatted dd/MM/yyyy HH:mm in
        // the Cancún zone with the default locale. The comparison fails if the app formats the
        // time in another zone.
        val aviso = "citas_aviso_cancelada_chat " + SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            .apply { timeZone = TimeZone.getTimeZone("America/Cancun") }.format(Date(inicio))
        // The seeded thread had no messages, so the notice must be the only one.
        assertEquals(listOf(aviso), mensajes(hilo))

        toca("citas_pestana_historial")
        rule.onNodeWithText("citas_estado_cancelada_paciente").assertExists()
        rule.onAllNodesWithText("citas_ir_chat").onFirst().performScrollTo().performClick()
        enElChat(aviso)
        rule.onNodeWithText("Dra. Luz").assertExists()
        // El mismo chat, abierto una segunda vez.
        alHome()
        toca("nav_citas")
        toca("citas_pestana_historial")
        rule.onAllNodesWithText("citas_ir_chat").onFirst().performScrollTo().performClick()
        enElChat(aviso)
    }
}
