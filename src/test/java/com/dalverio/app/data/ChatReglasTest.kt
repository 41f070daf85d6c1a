package com.dalverio.app.data

import com.dalverio.app.data.ConsultorioLogica.EstadoChat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reglas del chat: no leídos, estado para el consultorio, marca de visto, borradores, búsqueda y aviso. */
class ChatReglasTest {

    private fun conv(id: String, ultimoAutor: String, ultimoMensaje: String = "m-$id", paciente: String = "pac") =
        Conversacion(id, "doc", paciente, "Dra", "Ana", "hola", null, ultimoAutorUid = ultimoAutor, ultimoMensajeId = ultimoMensaje)

    @Test
    fun noLeidosCuentanLoAjenoNoVisto() {
        val bandeja = listOf(
            conv("a", "doc"),                        // del médico, sin ver
            conv("b", "pac"),                        // propio del paciente
            conv("c", "doc"),                        // ya visto abajo
            conv("d", "doc", ultimoMensaje = ""),    // sin mensajes
            conv("e", AUTOR_MIDOC),                  // aviso: cuenta como del paciente
        )
        val vistos = mapOf("c" to "m-c")
        assertEquals(2, MensajesLeidos.contar(bandeja, "pac", vistos))
        // El consultorio cuenta los hilos pendientes: el último autor real es el paciente y no hay `vistoMedico`.
        assertEquals(2, MensajesLeidos.contarSinLeerMedico(bandeja, vistos))
        assertEquals(1, MensajesLeidos.contarSinLeerMedico(bandeja, vistos + ("b" to "m-b")))
    }

    @Test
    fun estadoDelChatParaElConsultorio() {
        fun estado(ultimoAutor: String, visto: Long?, mensajes: List<Pair<String, Long?>>, ultimoId: String = "m") =
            ConsultorioLogica.estadoChat(ultimoId, ultimoAutor, "pac", 100L, visto, mensajes)
        assertEquals(EstadoChat.SIN_MENSAJES, estado("pac", null, emptyList(), ultimoId = ""))
        assertEquals(EstadoChat.RESPONDIDA, estado("doc", null, listOf("pac" to 50L, "doc" to 100L)))
        // Un aviso del sistema tras la respuesta no la deshace.
        assertEquals(EstadoChat.RESPONDIDA, estado(AUTOR_MIDOC, null, listOf("pac" to 50L, "doc" to 60L, AUTOR_MIDOC to 100L)))
        assertEquals(EstadoChat.PENDIENTE, estado("pac", null, listOf("pac" to 100L)))
        assertEquals(EstadoChat.VISTO, estado("pac", 101L, listOf("pac" to 100L)))
        assertEquals(EstadoChat.PENDIENTE, estado("pac", 100L, listOf("pac" to 100L)))
        // Un mensaje aún sin hora del servidor sigue pendiente.
        assertEquals(EstadoChat.PENDIENTE, estado("pac", 101L, listOf("pac" to null)))
        // Sin mensajes cargados decide la hora de la conversación.
        assertEquals(EstadoChat.VISTO, estado("pac", 100L, emptyList()))
        // "Solo pendientes" incluye los vistos sin responder.
        assertTrue(ConsultorioLogica.coincideFiltroChat(EstadoChat.VISTO, EstadoChat.PENDIENTE))
        assertFalse(ConsultorioLogica.coincideFiltroChat(EstadoChat.RESPONDIDA, EstadoChat.PENDIENTE))
    }

    @Test
    fun marcarVistoSoloAnteNuevoMensajeDelPaciente() {
        val mensajes = listOf("m1" to "pac", "m2" to "doc")
        assertFalse(ConsultorioLogica.debeMarcarVisto(false, null, emptyList(), "pac"))
        assertTrue(ConsultorioLogica.debeMarcarVisto(false, null, mensajes, "pac"))
        assertFalse(ConsultorioLogica.debeMarcarVisto(true, "m1", mensajes, "pac"))
        assertTrue(ConsultorioLogica.debeMarcarVisto(true, "m1", mensajes + ("m3" to "pac"), "pac"))
    }

    @Test
    fun borradoresPorHiloYUnEnvioALaVez() {
        BorradoresChat.limpiar()
        BorradoresChat.guardar("u1", "h1", "hola")
        BorradoresChat.guardar("u1", "h2", "otro")
        assertEquals("hola", BorradoresChat.leer("u1", "h1"))
        val ticket = BorradoresChat.iniciarEnvio("u1", "h1")!!
        assertNull(BorradoresChat.iniciarEnvio("u1", "h1"))
        // Lo escrito durante el envío sobrevive; un ticket viejo no cambia nada.
        BorradoresChat.guardar("u1", "h1", "hola, ¿y?")
        assertFalse(BorradoresChat.terminarEnvio("u1", "h1", ticket + 1, "hola", true))
        assertTrue(BorradoresChat.terminarEnvio("u1", "h1", ticket, "hola", true))
        assertEquals("hola, ¿y?", BorradoresChat.leer("u1", "h1"))
        val otro = BorradoresChat.iniciarEnvio("u1", "h2")!!
        BorradoresChat.terminarEnvio("u1", "h2", otro, "otro", true)
        assertEquals("", BorradoresChat.leer("u1", "h2"))
        // Otra cuenta no ve los borradores de la anterior.
        assertEquals("", BorradoresChat.leer("u2", "h1"))
        assertEquals("", BorradoresChat.leer("u1", "h1"))
    }

    @Test
    fun busquedaSinAcentosYCircular() {
        assertEquals(listOf(0 until 4, 12 until 16), BusquedaChat.rangos("Cita mañana cita", "CITA"))
        assertEquals(listOf(5 until 11), BusquedaChat.rangos("Cita mañana", "manana"))
        assertEquals(listOf(0, 2), BusquedaChat.coincidencias(listOf("Fiebre", "tos", "sin fiebre"), "fiébre"))
        assertEquals(emptyList<Int>(), BusquedaChat.coincidencias(listOf("a"), "  "))
        assertEquals(0, BusquedaChat.siguiente(2, 3))
        assertEquals(2, BusquedaChat.anterior(0, 3))
    }

    @Test
    fun avisoDePrivacidadCerradoParaSiempre() {
        val guardado = mutableMapOf<String, Boolean>()
        val almacen = object : AlmacenBanderas {
            override fun leer(clave: String) = guardado[clave] ?: false
            override fun guardar(clave: String, valor: Boolean) { guardado[clave] = valor }
        }
        AvisoPrivacidadChat(almacen).cerrar("u1")
        AvisoPrivacidadChat(almacen).cerrar("")
        val otraVez = AvisoPrivacidadChat(almacen)
        assertTrue(otraVez.cerrado("u1"))
        assertFalse(otraVez.cerrado("u2"))
        assertFalse(otraVez.cerrado(""))
    }
}
