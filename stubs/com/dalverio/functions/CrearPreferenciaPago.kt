// Stand-in for the payment provider's preference endpoint (the HTTPS `callable` function
// `crearPreferenciaPago` that ClienteCrearPreferencia calls). It runs on this machine: an HTTPS
// server on 127.0.0.1 with a throwaway self-signed certificate for "localhost" made by the JDK's
// keytool at start, trusted by this JVM's HttpsURLConnection only after iniciar(). It reads the
// request as the app sends it (POST, `Authorization: Bearer <ID token of the sign-in stand-in>`,
// body `{"data":{"plan":"<id>"}}`) and answers in the callable protocol: `{"result":{...}}` with a
// new preference whose checkout URLs are Mercado Pago's, or `{"error":{"status","message",
// "details":{"codigo"}}}`. It never records a payment: nothing here makes a doctor paid.
// iniciar() also sets the system property `dalverio.pagos.url` (ClienteCrearPreferencia.PROPIEDAD_URL)
// to its URL, so ClienteCrearPreferencia.predeterminado() reaches it instead of the fixed address.
package com.dalverio.functions

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

object CrearPreferenciaPago {
    /** Plans sold through the checkout; "fundador" exists but is not sold. */
    private val VENDIBLES = setOf("mensual", "anual")
    private const val NO_VENDIBLES = "fundador"
    private val TOKEN = Regex("^id-token-for:([A-Za-z0-9]+)$")

    private var servidor: HttpsServer? = null

    /** Starts the server (once) and returns its URL, also set as the `dalverio.pagos.url` property. */
    @Synchronized
    fun iniciar(): String {
        val actual = servidor ?: crearServidor().also { servidor = it }
        val url = "https://localhost:${actual.address.port}/crearPreferenciaPago"
        System.setProperty("dalverio.pagos.url", url)
        return url
    }

    /** Stops the server; later requests fail as a network error. */
    @Synchronized
    fun detener() {
        servidor?.stop(0)
        servidor = null
    }

    private fun crearServidor(): HttpsServer {
        val clave = "stand-in"
        val almacen = File.createTempFile("crear-preferencia", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proceso = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", almacen.path, "-storepass", clave, "-keypass", clave,
        ).redirectErrorStream(true).start()
        proceso.inputStream.readBytes()
        check(proceso.waitFor() == 0) { "keytool failed" }
        val ks = KeyStore.getInstance("PKCS12").apply { almacen.inputStream().use { load(it, clave.toCharArray()) } }
        val llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, clave.toCharArray()) }
        val confianza = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        val tls = SSLContext.getInstance("TLSv1.2").apply { init(llaves.keyManagers, null, null) }
        // The app's transport uses the JVM's default HttpsURLConnection factory: trust this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, confianza.trustManagers, null) }.socketFactory,
        )
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // TLS 1.2: the JDK server can stall a first TLS 1.3 exchange.
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/crearPreferenciaPago") { intercambio ->
                try { atender(intercambio) } finally { intercambio.close() }
            }
            start()
        }
    }

    private fun atender(intercambio: HttpExchange) {
        // Read whole before any answer, so a kept-alive connection is clean for the next request.
        val cuerpo = intercambio.requestBody.readBytes()
        if (intercambio.requestMethod != "POST") return responder(intercambio, 405, error("INVALID_ARGUMENT", "Bad Request"))
        val uid = intercambio.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ")?.let { TOKEN.find(it)?.groupValues?.get(1) }
            ?: return responder(intercambio, 401, error("UNAUTHENTICATED", "Unauthenticated", "sin_sesion"))
        val plan = try {
            JSONObject(cuerpo.toString(Charsets.UTF_8)).getJSONObject("data").optString("plan")
        } catch (e: Exception) {
            return responder(intercambio, 400, error("INVALID_ARGUMENT", "Bad Request"))
        }
        when (plan) {
            in VENDIBLES -> {
                val id = UUID.randomUUID().toString()
                val resultado = JSONObject()
                    .put("preferenciaId", id)
                    .put("initPoint", "https://www.mercadopago.com.mx/checkout/v1/redirect?pref_id=$id")
                    .put("sandboxInitPoint", "https://sandbox.mercadopago.com.mx/checkout/v1/redirect?pref_id=$id")
                    .put("modo", "sandbox")
                responder(intercambio, 200, JSONObject().put("result", resultado))
            }
            NO_VENDIBLES -> responder(intercambio, 400, error("FAILED_PRECONDITION", "plan_no_disponible", "plan_no_disponible"))
            else -> responder(intercambio, 400, error("INVALID_ARGUMENT", "plan_invalido", "plan_invalido"))
        }
    }

    private fun error(status: String, mensaje: String, codigo: String? = null): JSONObject {
        val error = JSONObject().put("status", status).put("message", mensaje)
        if (codigo != null) error.put("details", JSONObject().put("codigo", codigo))
        return JSONObject().put("error", error)
    }

    private fun responder(intercambio: HttpExchange, codigo: Int, cuerpo: JSONObject) {
        val bytes = cuerpo.toString().toByteArray(Charsets.UTF_8)
        intercambio.responseHeaders.add("Content-Type", "application/json")
        intercambio.sendResponseHeaders(codigo, bytes.size.toLong())
        intercambio.responseBody.use { it.write(bytes) }
    }
}
