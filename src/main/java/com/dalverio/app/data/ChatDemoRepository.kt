/*
 * Holds demo chat conversations and per-conversation messages in memory and hands them to
 * subscribers. It reads conversations from a local development server over HTTP, using the
 * emulator host alias when the device looks like an emulator. Subscribers register through
 * observar, which adds them to a shared set and runs them once at once. Sending from the chat
 * needs doctorLocalId set and a known conversation id.
 */
package com.dalverio.app.data

import com.dalverio.app.model.Doctor
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repositorio del chat de demostración contra el servidor local de desarrollo
 * (puerto 5173). Los oyentes registrados se avisan con los datos en memoria.
 */
object ChatDemoRepository {
    private val baseLocal: String
        get() = if (android.os.Build.FINGERPRINT.contains("generic") ||
            android.os.Build.MODEL.contains("Emulator")
        ) "http://10.0.2.2:5173" else "http://127.0.0.1:5173"

    private val mensajes = mutableMapOf<String, List<MensajeChat>>()
    private var conversaciones: List<Conversacion> = emptyList()
    /**
     * Makes a run of consecutive failures log one warning; a 200 response clears it.
     */
    private var lecturaFallida = false
    private val escuchas = mutableSetOf<() -> Unit>()
    /**
     * While null, enviarDesdeChat returns false before building any request.
     */
    var doctorLocalId: String? = null
        private set

    suspend fun enviarAlPanel(doctor: Doctor, paciente: String, texto: String): Boolean = false

    suspend fun enviarDesdeChat(id: String, uid: String, texto: String): Boolean {
        val doctorId = doctorLocalId ?: return false
        val conversacion = conversaciones.firstOrNull { it.id == id } ?: return false
        // The author is "consultorio" only when uid is exactly "demo-doctor", otherwise
        // "paciente"; pacienteUid comes from the matched conversation.
        return publicarLocal(
            JSONObject()
                .put("doctorId", doctorId)
                .put("pacienteUid", conversacion.pacienteUid)
                .put("autor", if (uid == "demo-doctor") "consultorio" else "paciente")
                .put("texto", texto)
        )
    }

    private suspend fun publicarLocal(cuerpo: JSONObject) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        false
    }

    fun iniciar(
        nombres: List<String>,
        preguntas: List<String>,
        respuestas: List<String>,
        consultorio: String
    ) {
    }

    suspend fun sincronizar(doctorId: String) {
    }

    // Lee las conversaciones del servidor local; null si no responde o falla.
    private fun leerConversaciones(doctorId: String): JSONArray? {
        // Encoding the id keeps characters such as & or spaces from breaking the query string.
        val conexion = URL("$baseLocal/__chat_demo?doctorId=${java.net.URLEncoder.encode(doctorId, "UTF-8")}")
            .openConnection() as HttpURLConnection
        return try {
            conexion.connectTimeout = 4000
            conexion.readTimeout = 4000
            // A non-200 status returns null without logging or touching lecturaFallida; finally
            // still disconnects.
            if (conexion.responseCode != 200) return null
            lecturaFallida = false
            // A body without a "conversaciones" array throws and falls into the catch below.
            conexion.inputStream.bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()).getJSONArray("conversaciones") }
        } catch (e: Exception) {
            if (!lecturaFallida) Registro.advertencia("chat.demo_lectura_local_fallida", detalle = e.javaClass.simpleName)
            lecturaFallida = true
            null
        } finally {
            conexion.disconnect()
        }
    }

    // Registra el oyente, lo ejecuta una vez y devuelve cómo darlo de baja.
    private fun observar(emitir: () -> Unit): () -> Unit {
        escuchas += emitir
        emitir()
        // Unsubscribing removes that same lambda instance from the set.
        return { escuchas -= emitir }
    }

    fun escucharBandeja(uid: String, medico: Boolean, recibir: (List<Conversacion>, Boolean) -> Unit): () -> Unit =
        observar {
            // Doctors see every conversation, patients only their own, newest first; null
            // timestamps sort last.
            recibir(
                conversaciones.filter { medico || it.pacienteUid == uid }
                    .sortedByDescending { it.actualizado?.time },
                false
            )
        }

    fun escucharMensajes(id: String, recibir: (List<MensajeChat>, Boolean) -> Unit): () -> Unit =
        observar { recibir(mensajes[id].orEmpty(), false) }
}
