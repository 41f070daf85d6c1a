package com.dalverio.app.data.pagos

import com.dalverio.app.data.Registro
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Crea la preferencia de pago vía la Cloud Function `callable` `crearPreferenciaPago`, invocada por HTTPS.
 * Captura el contrato del cuerpo (`{"data":{...}}`) y de la respuesta (`result`/`error`, con el
 * `error.status` como string en mayúsculas tipo `"RESOURCE_EXHAUSTED"`). La red y el token se inyectan vía
 * [TransporteHttp] y [ProveedorToken]; [TransporteHttp] se invoca dentro del `withContext(IO)`.
 */
class ClienteCrearPreferencia(
    private val transporte: TransporteHttp,
    private val tokens: ProveedorToken,
    private val url: String = URL_CREAR_PREFERENCIA,
    private val registrar: (String, String) -> Unit = { _, _ -> },
) : CreadorPreferencia {

    override suspend fun crearPreferencia(plan: PlanMembresia): ResultadoPreferencia =
        try {
            intentar(plan)
        } catch (e: IOException) {
            // This also catches an IOException thrown by the token provider, outside the transport
            // call.
            fallo(MotivoErrorPago.RED)
        }

    /** Token vivo → invoca. Pero si el fallo indica token VENCIDO, reintenta UNA vez con token forzado. */
    private suspend fun intentar(plan: PlanMembresia): ResultadoPreferencia {
        val token = tokens.token(forzarRefresco = false)
        // A blank token, not just null, is treated as having no session. It is not logged, because
        // the status is empty.
        if (token.isNullOrBlank()) return fallo(MotivoErrorPago.NO_AUTENTICADO)
        // Both the status-only path and a `details.codigo` of "sin_sesion" can yield
        // NO_AUTENTICADO with a non-empty status, so either one triggers the retry below.
        val resultado = enviar(plan, token)
        // Un NO_AUTENTICADO con `status` viene de la red (token vencido): se reintenta una vez con el
        // token renovado.
        if (resultado is ResultadoPreferencia.Fallo &&
            resultado.motivo == MotivoErrorPago.NO_AUTENTICADO &&
            resultado.status.isNotEmpty()
        ) {
            val nuevo = tokens.token(forzarRefresco = true)
            if (nuevo.isNullOrBlank()) return fallo(MotivoErrorPago.NO_AUTENTICADO)
            // The second attempt's result is returned as is, even if it is again NO_AUTENTICADO,
            // so a rejected token costs at most two requests.
            return enviar(plan, nuevo)
        }
        return resultado
    }

    /** Una invocación con [token]; red caída (IOException) = fallo; clasifica la respuesta. */
    private suspend fun enviar(plan: PlanMembresia, token: String): ResultadoPreferencia {
        val http = try {
            withContext(Dispatchers.IO) {
                transporte.post(
                    url,
                    mapOf(
                        "Authorization" to "Bearer $token",
                        "Content-Type" to "application/json",
                    ),
                    cuerpo(plan),
                )
            }
        } catch (e: IOException) {
            // The status stays empty, so this RED failure is logged, unlike a sign-out
            // NO_AUTENTICADO.
            return fallo(MotivoErrorPago.RED)
        }
        return interpretar(http)
    }

    /**
     * Construye el `fallo`, ANTES registrándolo (`pagos.preferencia_fallida`, con motivo y status). No se
     * registra el [NO_AUTENTICADO] con `status` vacío: el "sin sesión" normal de cerrar sesión.
     */
    private fun fallo(
        motivo: MotivoErrorPago,
        status: String = "",
        mensaje: String = "",
        codigo: String = "",
    ): ResultadoPreferencia.Fallo {
        if (motivo != MotivoErrorPago.NO_AUTENTICADO || status.isNotEmpty()) {
            registrar("pagos.preferencia_fallida", "$motivo $status")
        }
        return ResultadoPreferencia.Fallo(motivo, status, mensaje, codigo)
    }

    private fun interpretar(http: RespuestaHttp): ResultadoPreferencia {
        val raiz = try {
            // A valid JSON array or scalar also becomes null here, so it is classified the same as
            // unparseable text.
            JsonMinimo.leer(http.cuerpo) as? Map<*, *>
        } catch (e: IllegalArgumentException) {
            null
        }
        if (raiz == null) {
            // Cuerpo no-JSON o no-objeto: no mostrar basura como mensaje. Clasificar por código HTTP —
            // 429 y 5xx = RED (reintentar más tarde), lo demás = la respuesta vino mal.
            return fallo(
                when (http.codigo) {
                    // Without a readable body, 429 counts as a transient failure like 5xx, so it
                    // is not reported as an invalid response.
                    429 -> MotivoErrorPago.RED
                    in 500..599 -> MotivoErrorPago.RED // upstream caído / indisponible
                    else -> MotivoErrorPago.RESPUESTA_INVALIDA
                },
            )
        }

        val error = raiz["error"] as? Map<*, *>
        // An `error` object wins even on HTTP 200, and even if a `result` is also present.
        if (error != null) {
            val status = error["status"] as? String ?: ""
            val mensaje = error["message"] as? String ?: ""
            // Código exacto de nuestra función (`details.codigo`): más fino que el `status` genérico.
            val codigo = codigoDe(error)
            return fallo(motivoDe(status, codigo, mensaje), status, mensaje, codigo)
        }

        val result = raiz["result"] as? Map<*, *>
        // Both conditions are needed: 200 without `result` and 3xx with `result` both end as
        // RESPUESTA_INVALIDA.
        return if (http.codigo in 200..299 && result != null) {
            // Missing or non-string fields become empty strings. Whether the preference is usable
            // is decided only by `urlParaAbrir()` below.
            val preferencia = PreferenciaPago(
                preferenciaId = result["preferenciaId"] as? String ?: "",
                initPoint = result["initPoint"] as? String ?: "",
                sandboxInitPoint = result["sandboxInitPoint"] as? String ?: "",
                modo = ModoPago.desdeValor(result["modo"] as? String),
            )
            // Sin URL de pago utilizable: fallo genérico, no el JSON crudo.
            if (preferencia.urlParaAbrir() == null) {
                fallo(MotivoErrorPago.RESPUESTA_INVALIDA)
            } else {
                ResultadoPreferencia.Exito(preferencia)
            }
        } else {
            fallo(MotivoErrorPago.RESPUESTA_INVALIDA)
        }
    }

    companion object {
        /** Endpoint de la Cloud Function `crearPreferenciaPago`. */
        const val URL_CREAR_PREFERENCIA =
            "https://us-central1-proyecto-pagos.example/crearPreferenciaPago"

        /** Propiedad de sistema que apunta el cliente a otro endpoint (p. ej. uno local); sin ella, [URL_CREAR_PREFERENCIA]. */
        const val PROPIEDAD_URL = "dalverio.pagos.url"

        /** El protocolo `callable` exige el cuerpo (`{"data":{...}}`); el identificador del plan va como cadena JSON. */
        fun cuerpo(plan: PlanMembresia): String =
            """{"data":{"plan":${JsonMinimo.cadena(plan.id)}}}"""

        /** Código de nuestra función en `error.details.codigo`, o vacío si no lo trae. */
        fun codigoDe(error: Map<*, *>): String {
            val details = error["details"] as? Map<*, *>
            // The value is trimmed, so " sin_sesion " still matches. A non-string `codigo` counts
            // as absent.
            return (details?.get("codigo") as? String ?: "").trim()
        }

        /**
         * Traduce el fallo de la función al motivo tipado. Primero el **código exacto** (el `details.codigo`);
         * si falta o no es uno de los reconocidos, recae en el `status` de la red. Función pura: prueba todos
         * los códigos sin red.
         */
        fun motivoDe(status: String, codigo: String, mensaje: String): MotivoErrorPago =
            motivoPorCodigo(codigo) ?: motivoPorStatus(status, mensaje)

        /**
         * "mp_no_disponible" maps to OTRO here, not null, so a known code never falls through to
         * the status mapping.
         */
        private fun motivoPorCodigo(codigo: String): MotivoErrorPago? = when (codigo) {
            "sin_sesion" -> MotivoErrorPago.NO_AUTENTICADO
            "sin_ficha" -> MotivoErrorPago.SIN_PERMISO
            "plan_invalido" -> MotivoErrorPago.PLAN_INVALIDO
            "plan_no_disponible" -> MotivoErrorPago.PLAN_NO_DISPONIBLE
            "mp_no_disponible" -> MotivoErrorPago.OTRO
            "pagos_no_configurados" -> MotivoErrorPago.PAGOS_NO_CONFIGURADOS
            "demasiados_intentos" -> MotivoErrorPago.DEMASIADOS_INTENTOS
            "aun_no_renovable" -> MotivoErrorPago.AUN_NO_RENOVABLE
            else -> null // código desconocido o ausente → decide el status
        }

        /**
         * The comparison is case-insensitive: "unavailable" maps to RED like "UNAVAILABLE". An
         * empty status ends in OTRO.
         */
        private fun motivoPorStatus(status: String, mensaje: String): MotivoErrorPago = when (status.uppercase()) {
            "RESOURCE_EXHAUSTED" -> MotivoErrorPago.DEMASIADOS_INTENTOS
            "UNAUTHENTICATED" -> MotivoErrorPago.NO_AUTENTICADO
            "PERMISSION_DENIED" -> MotivoErrorPago.SIN_PERMISO
            "INVALID_ARGUMENT" -> MotivoErrorPago.PLAN_INVALIDO
            // FAILED_PRECONDITION trae el código de pre-condición en el mensaje: solo se aceptan los
            // conocidos; el resto → OTRO.
            "FAILED_PRECONDITION" -> when (mensaje.trim()) {
                "plan_no_disponible" -> MotivoErrorPago.PLAN_NO_DISPONIBLE
                "pagos_no_configurados" -> MotivoErrorPago.PAGOS_NO_CONFIGURADOS
                "aun_no_renovable" -> MotivoErrorPago.AUN_NO_RENOVABLE
                else -> MotivoErrorPago.OTRO
            }
            "UNAVAILABLE", "DEADLINE_EXCEEDED" -> MotivoErrorPago.RED
            else -> MotivoErrorPago.OTRO
        }

        /** Cliente real de producción. */
        fun predeterminado(): ClienteCrearPreferencia = ClienteCrearPreferencia(
            transporte = TransporteHttpUrlConnection(),
            tokens = ProveedorTokenFirebase,
            url = System.getProperty(PROPIEDAD_URL) ?: URL_CREAR_PREFERENCIA,
            registrar = { evento, redactado -> Registro.advertencia(evento, detalle = redactado) },
        )
    }
}
