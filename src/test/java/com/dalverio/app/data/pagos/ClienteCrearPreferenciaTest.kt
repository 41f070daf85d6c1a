/*
 * Exercises ClienteCrearPreferencia, which requests a checkout preference for a membership plan
 * and returns Exito or a Fallo carrying a MotivoErrorPago. Most cases go over
 * TransporteHttpUrlConnection to the URL that CrearPreferenciaPago.iniciar starts once per class.
 * respuestas_seClasifican instead passes a lambda transport that returns fixed status codes and
 * bodies. The Tokens fake records whether each token request forced a refresh, which is how the
 * retry-once rule is verified.
 */
package com.dalverio.app.data.pagos

import com.dalverio.functions.CrearPreferenciaPago
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** ClienteCrearPreferencia over its real HTTPS transport against the billing stand-in. */
class ClienteCrearPreferenciaTest {
    companion object {
        private lateinit var url: String

        @BeforeClass @JvmStatic fun iniciar() { url = CrearPreferenciaPago.iniciar() }
    }

    /** Tokens: the first one (cached) and the one after a forced refresh; counts the calls. */
    private class Tokens(val cacheado: String?, val renovado: String?) : ProveedorToken {
        /**
         * Holds one entry per token call, with its forzarRefresco flag, in call order.
         */
        val pedidos = mutableListOf<Boolean>()
        override suspend fun token(forzarRefresco: Boolean): String? {
            pedidos += forzarRefresco
            return if (forzarRefresco) renovado else cacheado
        }
    }

    private fun crear(tokens: ProveedorToken, plan: PlanMembresia = PlanMembresia.MENSUAL, destino: String = url) =
        runBlocking { ClienteCrearPreferencia(TransporteHttpUrlConnection(), tokens, destino).crearPreferencia(plan) }

    @Test fun exito_daUrlDeCheckoutValida() {
        // With a cached token the server accepts, the result is a sandbox preference whose URL
        // passes UrlPago.
        val r = crear(Tokens("id-token-for:abc", null), PlanMembresia.ANUAL) as ResultadoPreferencia.Exito
        assertEquals(ModoPago.SANDBOX, r.preferencia.modo)
        assertTrue(UrlPago.esValida(r.preferencia.urlParaAbrir()))
    }

    @Test fun tokenVencido_reintentaUnaVezConTokenRenovado() {
        val tokens = Tokens("vencido", "id-token-for:abc")
        assertTrue(crear(tokens) is ResultadoPreferencia.Exito)
        // The rejected cached token is followed by an accepted renewed one, so there are exactly
        // two requests: unforced, then forced.
        assertEquals(listOf(false, true), tokens.pedidos)

        val otraVez = Tokens("vencido", "vencido")
        val fallo = crear(otraVez) as ResultadoPreferencia.Fallo
        assertEquals(MotivoErrorPago.NO_AUTENTICADO, fallo.motivo)
        // When the renewed token is rejected too, the client stops with NO_AUTENTICADO after the
        // same two requests, without a third.
        assertEquals(listOf(false, true), otraVez.pedidos)
    }

    @Test fun errores() {
        val sinSesion = Tokens(null, "id-token-for:abc")
        assertEquals(MotivoErrorPago.NO_AUTENTICADO, (crear(sinSesion) as ResultadoPreferencia.Fallo).motivo)
        // A null cached token fails at once, without asking for a refresh.
        assertEquals(listOf(false), sinSesion.pedidos)
        val valido = Tokens("id-token-for:abc", null)
        assertEquals(MotivoErrorPago.PLAN_NO_DISPONIBLE, (crear(valido, PlanMembresia.FUNDADOR) as ResultadoPreferencia.Fallo).motivo)
        assertEquals(MotivoErrorPago.RED, (crear(valido, destino = "https://localhost:1/x") as ResultadoPreferencia.Fallo).motivo)
        // An unreachable port and a plain http destination both come back as RED.
        assertEquals(MotivoErrorPago.RED, (crear(valido, destino = "http://localhost/x") as ResultadoPreferencia.Fallo).motivo)
    }

    @Test fun respuestas_seClasifican() {
        fun con(codigo: Int, cuerpo: String) = runBlocking {
            (ClienteCrearPreferencia({ _, _, _ -> RespuestaHttp(codigo, cuerpo) }, Tokens("t", "t")).crearPreferencia(PlanMembresia.MENSUAL)
                as ResultadoPreferencia.Fallo).motivo
        }
        // These cases trace the classification. 503 and 429 count as network errors. A body that
        // is not an object, or an initPoint that UrlPago rejects, is RESPUESTA_INVALIDA. Otherwise
        // the error status, a message with surrounding spaces, or details.codigo selects the
        // specific reason.
        assertEquals(MotivoErrorPago.RED, con(503, "<html>"))
        assertEquals(MotivoErrorPago.RED, con(429, ""))
        assertEquals(MotivoErrorPago.RESPUESTA_INVALIDA, con(400, "[1]"))
        assertEquals(MotivoErrorPago.RESPUESTA_INVALIDA, con(200, """{"result":{"initPoint":"https://evil.example/x"}}"""))
        assertEquals(MotivoErrorPago.DEMASIADOS_INTENTOS, con(200, """{"error":{"status":"RESOURCE_EXHAUSTED"}}"""))
        assertEquals(MotivoErrorPago.AUN_NO_RENOVABLE, con(400, """{"error":{"status":"FAILED_PRECONDITION","message":" aun_no_renovable "}}"""))
        assertEquals(MotivoErrorPago.SIN_PERMISO, con(403, """{"error":{"status":"X","details":{"codigo":"sin_ficha"}}}"""))
    }
}
