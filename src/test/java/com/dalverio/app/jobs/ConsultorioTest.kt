/*
 * Drives the doctor's side of the app through MainActivity under Robolectric, with the Compose
 * test rule reading the screen by the text or description of each node. Each test first writes
 * Firestore documents with guardar (doctor profile, appointments, conversations, invitations) and
 * signs in, and only then calls arrancar, so the screen opens with that data in place. The helpers
 * hay, ver and noVer check whether text is present, tocar scrolls to a node, clicks it and waits
 * for idle, and doc reads a document back to check what the app wrote. Day and hour values come
 * from ConsultorioLogica in the zona time zone, so they fall on the same days and slots the app
 * shows.
 */
package com.dalverio.app.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dalverio.app.PruebaApp
import com.dalverio.app.data.ConsultorioLogica
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Trabajos 19–22: el lado del médico (rol, panel, agenda y cuenta) desde MainActivity. */
@Config(qualifiers = "w411dp-h891dp")
class ConsultorioTest : PruebaApp() {
    /**
     * Used for every day calculation and for the day-pill labels, so the test's days agree with
     * what ConsultorioLogica computes for the app.
     */
    private val zona = TimeZone.getTimeZone("America/Cancun")
    /**
     * One hour in milliseconds (60 × 60 × 1000); for example, 12 * hora added to the start of a
     * day gives noon.
     */
    private val hora = 3_600_000L

    /**
     * Counts matching nodes instead of using onNodeWithText, so an absent text returns false
     * rather than failing; parcial switches to substring matching.
     */
    private fun hay(texto: String, parcial: Boolean = false) =
        rule.onAllNodesWithText(texto, parcial).fetchSemanticsNodes().isNotEmpty()
    private fun ver(texto: String, parcial: Boolean = false) = assertTrue("se ve $texto", hay(texto, parcial))
    /**
     * Always an exact match, so a longer text that only contains the key does not count.
     */
    private fun noVer(texto: String) = assertTrue("no se ve $texto", !hay(texto))
    /**
     * Looks up the node by its exact text; onNodeWithText fails if there is no match or more than
     * one.
     */
    private fun tocar(texto: String) = tocar(rule.onNodeWithText(texto))
    private fun tocar(nodo: SemanticsNodeInteraction) {
        runCatching { nodo.performScrollTo() } // fuera de una lista desplazable no hay nada que desplazar
        // Waiting for idle after the click lets the next check see the recomposed screen.
        nodo.performClick(); rule.waitForIdle()
    }
    /**
     * Goes through the back dispatcher, so the app's own back handlers run just as they would for
     * a system back press.
     */
    private fun atras() { escenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    /** La pastilla del día [ms] (la última: la de la hoja, si hay una abierta). */
    private fun tocarDia(ms: Long) {
        // Full weekday name, day of month and month name in the default locale, formatted in zona;
        // the pill only has to contain this text in its content description.
        val texto = SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).apply { timeZone = zona }.format(Date(ms))
        tocar(rule.onAllNodes(hasContentDescription(texto, substring = true)).onLast())
    }

    /**
     * onNode requires exactly one node with a scroll-to-index action in the tree, otherwise any
     * action on it fails.
     */
    private fun lista() = rule.onNode(hasScrollToIndexAction())

    /**
     * Splits the path at its last slash, so "citas/c0" reads document c0 of citas and a nested
     * path keeps its parent segments as the collection; Tasks.await blocks until the read ends.
     */
    private fun doc(ruta: String) =
        Tasks.await(db.collection(ruta.substringBeforeLast("/")).document(ruta.substringAfterLast("/")).get())

    /** Dueña con su ficha publicada en medicos/{uid}; devuelve el uid. */
    private fun duena(vararg extra: Pair<String, Any>): String {
        val uid = entrar("sol@consultorio.mx", "Sol")
        // With map +, pairs from extra replace the defaults that have the same key.
        guardar("medicos/$uid", mapOf("nombre" to "Dra. Sol", "especialidad" to "Pediatría", "publicado" to true) + extra)
        return uid
    }

    /**
     * Each appointment gets its own patient uid p-<id>, lasts 30 minutes and starts as agendada,
     * so appointments seeded at the same instant overlap.
     */
    private fun cita(id: String, medico: String, paciente: String, inicio: Long) = guardar(
        "citas/$id",
        mapOf(
            "doctorId" to medico, "pacienteUid" to "p-$id", "conversacionId" to "p-${id}_$medico", "pacienteNombre" to paciente,
            "inicio" to Date(inicio), "duracionMin" to 30, "modalidad" to "consultorio", "estado" to "agendada",
        ),
    )

    /**
     * The id follows the patient_doctor pattern for patient p1, and p1 is also the uid the inbox
     * scheduling later searches for.
     */
    private fun conversacion(medico: String, vararg extra: Pair<String, Any>) = guardar(
        "conversaciones/p1_$medico",
        mapOf("doctorId" to medico, "pacienteUid" to "p1", "pacienteNombre" to "Rosa", "actualizado" to Date()) + extra,
    )

    // 19. Invitación a su correo verificado → el consultorio de esa médica; vista de paciente y vuelta; sin nada → paciente.
    @Test fun rolEquipoPorInvitacionVistaPacienteYPacienteSinRol() {
        guardar("medicos/dra1", mapOf("nombre" to "Dra. Uno", "publicado" to true))
        // The invitation key is all lower case while the sign-in on the next line mixes cases, so
        // the role must still be found when only the case differs.
        guardar("invitaciones/equipo@consultorio.mx", mapOf("doctorId" to "dra1"))
        entrar("Equipo@Consultorio.mx")
        arrancar()
        ver("Dra. Uno"); ver("nav_medico_panel")
        tocar("tu_cuenta")
        noVer("pagos_titulo") // la membresía es solo de la dueña
        tocar("alta_app_vista_paciente")
        ver("nav_inicio"); noVer("nav_medico_panel")
        tocar("alta_app_mi_consultorio")
        ver("Dra. Uno"); ver("nav_medico_panel")

        // The user changes with no restart, so the role has to follow the new session.
        FirebaseAuth.getInstance().signOut()
        entrar("rosa@correo.mx"); rule.waitForIdle()
        ver("nav_inicio"); noVer("nav_medico_panel"); noVer("alta_app_mi_consultorio")
    }

    // 20. Saludo y estado de la ficha (publicada, pausada hasta una fecha), el chat por responder → respuesta, las citas de hoy → agenda.
    @Test fun panelSaludaRespondeElChatYLlevaALaAgenda() {
        val uid = duena()
        // The last author is the patient p1, which makes this conversation the one waiting for an
        // answer.
        conversacion(uid, "ultimoTexto" to "¿Hay lugar?", "ultimoAutorUid" to "p1", "ultimoMensajeId" to "m1")
        guardar("conversaciones/p1_$uid/mensajes/m1", mapOf("autorUid" to "p1", "texto" to "¿Hay lugar?", "creado" to Date()))
        // Start of today in zona plus 12 hours, an appointment at noon today that the panel lists
        // among today's.
        cita("c1", uid, "Luis", ConsultorioLogica.inicioDia(System.currentTimeMillis(), zona) + 12 * hora)
        arrancar()
        // The expected key is built from the enum value returned by saludo, lower-cased and
        // prefixed with saludo_.
        ver("saludo_" + ConsultorioLogica.saludo(System.currentTimeMillis(), zona).name.lowercase())
        ver("Dra. Sol"); ver("Pediatría"); ver("ficha_publicada", parcial = true); ver("panel_ficha_visible")
        ver("Rosa"); ver("Luis"); ver("causa_conocer")

        tocar("panel_responder")
        ver("¿Hay lugar?")
        rule.onNodeWithText("chat_escribe").performTextInput("Sí, mañana")
        tocar(rule.onNodeWithContentDescription("chat_enviar"))
        // Once the message is sent, the doctor becomes the last author in the conversation
        // document.
        assertEquals(uid, doc("conversaciones/p1_$uid").getString("ultimoAutorUid"))
        atras(); tocar("nav_medico_panel")
        // After the answer nothing is pending, so the panel shows the all-caught-up message.
        ver("medico_al_dia")

        tocar("panel_ver_agenda")
        ver("nav_medico_citas"); ver("Luis"); ver("cita_marcar_atendida")

        // Pausada hasta una fecha: el estado con esa fecha (el patrón del recurso es dd/MM/yyyy).
        val hasta = System.currentTimeMillis() + 72 * hora
        guardar("medicos/$uid", mapOf("nombre" to "Dra. Sol", "publicado" to true, "pausadoPorMedico" to true, "pausaHasta" to Date(hasta)))
        tocar("nav_medico_panel")
        ver("ficha_pausada", parcial = true); noVer("panel_ficha_visible")
        ver("ficha_pausa_hasta " + SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(Date(hasta)))
    }

    // 21. Reprogramar (aviso de empalme), atendida / no asistió / cancelar, filtros, agendar desde la bandeja (horas libres).
    @Test fun agendaReprogramaMarcaFiltraYAgendaDesdeLaBandeja() {
        // One block on all seven day indexes, 09:00 to 11:00; with 30-minute appointments the
        // slots are 09:00, 09:30, 10:00 and 10:30.
        val bloques = listOf(mapOf("dias" to (0..6).toList(), "desde" to "09:00", "hasta" to "11:00"))
        val uid = duena("horarioBloques" to bloques)
        val ahora = System.currentTimeMillis()
        val hoy = ConsultorioLogica.inicioDia(ahora, zona)
        // Index 1 of the two-day list that starts today.
        val manana = ConsultorioLogica.diasDesde(ahora, 2, zona)[1]
        // The first Monday-to-Saturday day that is not today, used to test the day filter.
        val otroDia = ConsultorioLogica.diasLunesASabado(ahora, zona).first { it != hoy }
        // c0 to c3 all start at 12:34 today (12 × 3,600,000 + 34 × 60,000 = 45,240,000 ms after
        // midnight), so every one of them overlaps the others.
        listOf("Ana", "Beto", "Caro", "Dani").forEachIndexed { i, n -> cita("c$i", uid, n, hoy + 12 * hora + 34 * 60_000) }
        cita("c9", uid, "Eva", otroDia + 12 * hora + 34 * 60_000)
        conversacion(uid)
        arrancar()
        tocar("nav_medico_citas")

        // Ana choca con Beto: la hoja lo avisa; mañana a las 10:00 está libre.
        tocar(rule.onAllNodesWithText("cal_reprogramar").onFirst())
        ver("agendar_empalme")
        tocarDia(manana)
        // The last match is the slot inside the open sheet.
        tocar(rule.onAllNodesWithText("10:00").onLast())
        noVer("agendar_empalme")
        tocar("btn_guardar")
        // Tomorrow's start plus 36,000,000 ms, which is 10:00 in zona.
        assertEquals(manana + 10 * hora, doc("citas/c0").getTimestamp("inicio")!!.toDate().time)

        // With Ana moved to tomorrow, the first card still marked agendada today is Beto's (c1).
        tocar(rule.onAllNodesWithText("cita_marcar_atendida").onFirst())
        ver("aud_confirmar_atendida"); tocar(ok())
        for ((nombre, opcion, aviso) in listOf(
            Triple("Caro", "cita_no_asistio", "aud_confirmar_ausencia"), Triple("Dani", "cita_cancelar", "cal_confirmar_cancelar"),
        )) {
            // The list is lazy, so the card has to be scrolled into view before its nodes exist.
            lista().performScrollToNode(hasText(nombre))
            // Picks the clickable node with no text or description whose parent also holds the
            // patient's name, which is the card's menu button.
            tocar(rule.onNode(hasClickAction() and sinEtiqueta and hasParent(hasAnyChild(hasText(nombre)))))
            tocar(opcion); ver(aviso); tocar(ok())
        }
        // c1 to c3 belong to Beto, Caro and Dani, checked in that order.
        assertEquals(listOf("atendida", "no_asistio", "cancelada_medico"), (1..3).map { doc("citas/c$it").getString("estado") })

        // Scrolls back to the top so the filter chips can be reached again.
        lista().performScrollToIndex(0)
        tocar("cal_estado_atendida"); ver("Beto"); noVer("Caro"); noVer("Dani")
        tocar("agenda_filtro_canceladas"); ver("Dani"); noVer("Beto")
        tocar("agenda_filtro_todas"); tocarDia(otroDia); ver("Eva"); noVer("Beto")

        // Desde la bandeja: sin hora no se guarda; mañana las 10:00 ya no se ofrecen (Ana).
        tocar("cita_agendar_consulta"); tocar("Rosa")
        // No hour has been picked yet, so saving is not allowed.
        rule.onNodeWithText("btn_guardar").assertIsNotEnabled()
        tocarDia(manana)
        // 10:00 is gone because Ana now holds 10:00–10:30 tomorrow.
        ver("09:30"); noVer("10:00")
        tocar(rule.onAllNodesWithText("10:30").onLast())
        tocar("btn_guardar")
        // Seeded appointments use p-<id> as the patient, so the one new appointment is the only
        // match; single() fails on zero or more.
        val nueva = Tasks.await(db.collection("citas").whereEqualTo("pacienteUid", "p1").get()).documents.single()
        // 10 hours plus 30 minutes = 37,800,000 ms after tomorrow's start.
        assertEquals(manana + 10 * hora + 30 * 60_000, nueva.getTimestamp("inicio")!!.toDate().time)
        ver("Ana"); ver("Rosa")
    }

    /** Botón sin texto ni descripción: en la tarjeta de una cita agendada, su menú. */
    private val sinEtiqueta = SemanticsMatcher("sin etiqueta") {
        // True only when the node's configuration has neither a Text nor a ContentDescription
        // entry.
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    // 22. Nombre y correo, entrada a la membresía (dueña), ficha web y privacidad, cerrar sesión.
    @Test fun cuentaMuestraDatosMembresiaEnlacesYCierraSesion() {
        duena()
        arrancar()
        tocar("tu_cuenta")
        ver("Dra. Sol"); ver("sol@consultorio.mx")
        // abierto reads the data of the activity that the tap started.
        tocar("ficha_editar"); assertEquals("https://panel-medico.example/panel/perfil", abierto())
        tocar("cuenta_privacidad"); assertEquals("url_aviso_privacidad", abierto())
        tocar("pagos_titulo"); ver("pagos_estado_titulo")
        // Back returns from the membership screen to the account screen, where the sign-out entry
        // is.
        atras(); ver("acceso_cerrar_sesion")
        tocar("acceso_cerrar_sesion")
        ver("continuar_google")
    }

    /**
     * Reads the platform OK string through the activity, so it uses the same resources as the
     * dialog buttons.
     */
    private fun ok(): String {
        var texto = ""
        // onActivity runs the block before returning, so texto is set by the time it is returned.
        escenario!!.onActivity { texto = it.getString(android.R.string.ok) }
        return texto
    }

    private fun abierto(): String? {
        var url: String? = null
        // nextStartedActivity also removes the intent from the queue, and the result is null when
        // nothing was started.
        escenario!!.onActivity { url = shadowOf(it).nextStartedActivity?.dataString }
        return url
    }
}
