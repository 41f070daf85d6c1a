/*
 * Keeps a live, filtered list of published doctor profiles from Firestore and sends patient
 * requests to doctors. start opens a single snapshot listener on documents whose publicado field
 * is true and stores the raw documents in fichas. actualizarPublicados converts them through
 * fromFirestore into publicados, hiding paused profiles, and schedules itself on the main looper
 * for when the nearest doctor pause ends. The cargando and error flows report the listener state,
 * and filtrar reads whatever publicados currently holds. enviarSolicitud checks consent and
 * session before writing a request, then records a click metric and marks patient follow-up.
 */
package com.dalverio.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.HorarioFormato
import com.dalverio.app.model.MediaItem
import com.dalverio.app.model.Modality
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object MedicosRepository {
    private const val COLECCION = "medicos"
    private const val TAG = "MedicosRepository"

    /** Versión del consentimiento que se guarda con cada solicitud. */
    private const val CONSENTIMIENTO_VERSION = "2026-09"

    /**
     * Rebuilt from fichas on every snapshot and every pause expiry, so a profile hidden by a pause
     * reappears without a new snapshot.
     */
    private val _publicados = MutableStateFlow<List<Doctor>>(emptyList())
    val publicados: StateFlow<List<Doctor>> = _publicados.asStateFlow()

    /**
     * Starts true so the UI shows loading before the first snapshot or failure arrives.
     */
    private val _cargando = MutableStateFlow(true)
    val cargando: StateFlow<Boolean> = _cargando.asStateFlow()

    /** true si Firestore falla o solo entrega una caché vacía. */
    private val _error = MutableStateFlow(false)
    val error: StateFlow<Boolean> = _error.asStateFlow()

    /**
     * Non-null while a listener is open; start uses it as the guard against registering a second
     * listener.
     */
    private var escucha: ListenerRegistration? = null

    /** Fichas publicadas (id y datos) del último snapshot. */
    private var fichas: List<Pair<String, Map<String, Any?>?>> = emptyList()
    /**
     * Runs vencimiento on the main thread, so the rebuild it triggers happens on the main thread
     * too.
     */
    private val reloj = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel any previously scheduled check.
     */
    private val vencimiento = Runnable { actualizarPublicados() }

    /** Vuelve a abrir la escucha. */
    fun reintentar(context: Context) {
        // Removing and clearing the registration first is required, because start returns
        // immediately while escucha is non-null.
        escucha?.remove()
        escucha = null
        start(context)
    }

    /**
     * Publica las fichas vigentes y programa una nueva revisión para cuando
     * venza la pausa del médico más próxima.
     */
    private fun actualizarPublicados() {
        // Drops any pending check so at most one expiry callback is queued at a time.
        reloj.removeCallbacks(vencimiento)
        _publicados.value = fichas.mapNotNull { (id, data) -> fromFirestore(id, data) }
        val ahora = System.currentTimeMillis()
        // Only documents with pausadoPorMedico true and a pause end in the future are considered;
        // the earliest end wins. For example, if a pause ends 5000 ms from now, the check runs
        // after 5001 ms, so it falls strictly after the end and pausaActiva should then be false.
        fichas.mapNotNull { (_, data) -> finPausa(data)?.takeIf {
            data?.get("pausadoPorMedico") == true && it > ahora } }
            .minOrNull()?.let { reloj.postDelayed(vencimiento, it - ahora + 1) }
    }

    fun start(context: Context) {
        // Calling start again while listening is a no-op; use reintentar to force a fresh
        // listener.
        if (escucha != null) return
        _cargando.value = true
        _error.value = false
        runCatching {
            // Initializes Firebase only when no app exists yet, so repeated calls do not create
            // duplicate default apps.
            if (FirebaseApp.getApps(context.applicationContext).isEmpty()) {
                FirebaseApp.initializeApp(context.applicationContext)
            }
            escucha = FirebaseFirestore.getInstance()
                .collection(COLECCION)
                .whereEqualTo("publicado", true)
                // INCLUDE: también se reciben los cambios de metadatos (caché/servidor).
                .addSnapshotListener(MetadataChanges.INCLUDE) { snap, e ->
                    if (e != null) {
                        // On a listener error the list keeps its last value; only the flags
                        // change.
                        _error.value = true
                        _cargando.value = false
                        Registro.advertencia("medicos.snapshot", e)
                    } else {
                        _cargando.value = false
                        // An empty result served only from the cache counts as an error. With
                        // MetadataChanges.INCLUDE, a later server-confirmed snapshot arrives and
                        // clears the flag.
                        _error.value = snap?.metadata?.isFromCache == true && snap.isEmpty
                        // A null snapshot yields an empty list, which empties publicados.
                        fichas = snap?.documents?.map { doc -> doc.id to doc.data } ?: emptyList()
                        actualizarPublicados()
                    }
                }
        }.onFailure { e ->
            _cargando.value = false
            // Reached when initialization or listener registration throws; escucha stays null, so
            // a later start or reintentar tries again.
            _error.value = true
            Registro.advertencia("medicos.firebase_no_disponible", e)
        }
    }

    /**
     * Each null or false argument disables its criterion, so calling with no arguments returns
     * every published profile.
     */
    fun filtrar(
        categoryId: String? = null,
        soloUrgencias: Boolean = false,
        busqueda: String? = null
    ): List<Doctor> {
        // A null or all-whitespace search becomes empty and matches every doctor.
        val q = busqueda?.trim()?.lowercase().orEmpty()
        return publicados.value.filter { d ->
            val coincideCategoria = categoryId == null || d.category.equals(categoryId, ignoreCase = true)
            val coincideUrgencia = !soloUrgencias || d.isEmergency
            // Busca en nombre, especialidad y consultorio.
            val coincideQ = q.isEmpty() ||
                BusquedaChat.rangos(d.name, q).isNotEmpty() ||
                BusquedaChat.rangos(d.specialty, q).isNotEmpty() ||
                BusquedaChat.rangos(d.clinicName, q).isNotEmpty()
            // A doctor is kept only when all three criteria hold.
            coincideCategoria && coincideUrgencia && coincideQ
        }
    }

    /**
     * Guarda la solicitud en Firestore, registra el clic y marca el seguimiento
     * del paciente. Cualquier fallo se registra y devuelve [ResultadoEnvio.Fallo].
     */
    suspend fun enviarSolicitud(
        doctor: Doctor,
        paciente: String,
        edad: String,
        modalidad: Modality,
        fechaPedida: String,
        horaPedida: String,
        sintomas: String,
        direccionVisita: String = "",
        referenciasVisita: String = "",
        tipoSolicitud: String = "cita",
        latVisita: Double? = null,
        lngVisita: Double? = null,
        consentimiento: Boolean
    ): ResultadoEnvio {
        // Consent is checked before anything else, so no Firestore call happens without it.
        if (!consentimiento) {
            Registro.advertencia("medicos.sin_consentimiento", detalle = doctor.id)
            return ResultadoEnvio.SinConsentimiento
        }
        // Read from the current FirebaseAuth user; a null or blank uid stops the request before
        // any write.
        val uid = uidAntesDeEscribir()
        if (uid.isNullOrBlank()) {
            Registro.advertencia("medicos.sin_sesion", detalle = doctor.id)
            return ResultadoEnvio.SinSesion
        }
        // Any exception inside this block, including a timeout or an error from
        // PacientesRepository.marcarSeguimiento, becomes ResultadoEnvio.Fallo.
        return runCatching {
            val db = FirebaseFirestore.getInstance()
            // A mutable HashMap so the optional visit coordinates can be added below.
            val solicitud = hashMapOf(
                "doctorId" to doctor.id,
                "paciente" to paciente,
                "edad" to edad,
                "modalidad" to if (modalidad.esVisita) "domicilio" else "consultorio",
                "fechaPedida" to fechaPedida,
                "horaPedida" to horaPedida,
                "sintomas" to sintomas,
                "direccionVisita" to direccionVisita,
                "referenciasVisita" to referenciasVisita,
                "tipoSolicitud" to tipoSolicitud,
                "consentimiento" to true,
                "consentimientoVersion" to CONSENTIMIENTO_VERSION,
                // Uid del paciente que envía la solicitud.
                "pacienteUid" to uid,
                "creado" to FieldValue.serverTimestamp()
            )
            // Pin de la visita, con enlace para abrirlo en Maps.
            if (latVisita != null && lngVisita != null && latVisita != 0.0 && lngVisita != 0.0) {
                // Coordinates are stored only when both are present and neither is 0.0, which this
                // code treats as no location.
                solicitud["latVisita"] = latVisita
                solicitud["lngVisita"] = lngVisita
                solicitud["mapsVisita"] = "https://maps.google.com/?q=$latVisita,$lngVisita"
            }
            // document() creates a new id locally, so each call writes a separate request.
            val docRef = db.collection("solicitudes").document()
            // Tasks.await blocks the thread, so both waits run on Dispatchers.IO; after 20 seconds
            // each one throws, and the request is reported as a failure.
            withContext(Dispatchers.IO) {
                Tasks.await(docRef.set(solicitud), 20, TimeUnit.SECONDS)
                // Waits for the server to acknowledge the write, not just the local cache, before
                // the request counts as sent.
                Tasks.await(db.waitForPendingWrites(), 20, TimeUnit.SECONDS)
            }
            // Runs only after the request is confirmed; registrarClic catches its own errors, so a
            // failed click never changes the result.
            registrarClic(db, doctor.id)
            PacientesRepository.marcarSeguimiento(doctor.id)
        }.fold({
            ResultadoEnvio.Listo
        }, {
            Registro.advertencia("medicos.contacto_no_registrado", it, doctor.id)
            ResultadoEnvio.Fallo
        })
    }

    /** Métrica del panel del médico; un fallo solo se registra. */
    private suspend fun registrarClic(db: FirebaseFirestore, doctorId: String) {
        // Same blocking pattern as the request but with 15-second limits; a failure is logged and
        // then ignored.
        runCatching {
            withContext(Dispatchers.IO) {
                Tasks.await(db.collection("clics").add(hashMapOf(
                    "doctorId" to doctorId,
                    "creado" to FieldValue.serverTimestamp()
                )), 15, TimeUnit.SECONDS)
                Tasks.await(db.waitForPendingWrites(), 15, TimeUnit.SECONDS)
            }
        }.onFailure { Registro.advertencia("medicos.clic_no_registrado", it, doctorId) }
    }

    /** Uid del usuario con sesión iniciada, o null si no hay sesión. */
    private fun uidAntesDeEscribir(): String? {
        return FirebaseAuth.getInstance().currentUser?.uid
    }

    /**
     * Convierte un documento de Firestore en Doctor; devuelve null si no está
     * publicado o tiene una pausa activa.
     */
    internal fun fromFirestore(id: String, data: Map<String, Any?>?): Doctor? {
        // A null document produces no Doctor.
        val m = data ?: return null
        // Accepts both the boolean true and the string "true".
        if (m["publicado"] != true && m["publicado"] != "true") return null
        // Pausa automática vigente: la ficha no se muestra hasta que venza.
        if (pausaActiva(m)) return null
        // Keeps only digits; a 10-digit result gets the +52 prefix, while any other length is kept
        // as-is, including an empty string.
        val rawWhatsapp = m["whatsapp"]?.toString().orEmpty().replace(Regex("\\D"), "")
        val whatsappE164 = if (rawWhatsapp.length == 10) "+52$rawWhatsapp" else rawWhatsapp
        // Clinic service counts as active unless explicitly false, while home service requires an
        // explicit true.
        val consultorioActivo = m["consultorioActivo"] != false
        val domicilioActivo = m["domicilioActivo"] == true
        val ubicacion = m["ubicacion"] as? Map<*, *>
        val direccionFormateada = textoLimpio(ubicacion?.get("direccionFormateada"))
        val calle = textoLimpio(ubicacion?.get("calle"))
        val numero = textoLimpio(ubicacion?.get("numero"))
        val colonia = textoLimpio(ubicacion?.get("colonia"))
        val direccionPartes = listOf(calle, numero, colonia).filter { it.isNotBlank() }.joinToString(" ")
        // The formatted address wins; otherwise non-blank street, number and neighborhood are
        // joined by spaces, e.g. "Calle 5", "12", "" gives "Calle 5 12".
        val direccion = direccionFormateada.ifBlank { direccionPartes }
        // Missing or non-numeric coordinates become 0.0, which hasMapPin treats as no
        // location.
        val lat = (ubicacion?.get("lat") as? Number)?.toDouble() ?: 0.0
        val lng = (ubicacion?.get("lng") as? Number)?.toDouble() ?: 0.0
        val placeId = ubicacion?.get("placeId")?.toString().orEmpty()
        val pinAjustado = ubicacion?.get("pinAjustado") == true
        // True when both coordinates fall within 0.0008 degrees of this fixed point.
        val enCentroTunel = abs(lat - 20.6296) <= 0.0008 && abs(lng + 87.0739) <= 0.0008
        val categoriaApp = categoriaApp(m["categoria"]?.toString())
        val tipoFicha = Catalogo.tipoDesde(categoriaApp, m["tipoFicha"]?.toString())
        // For "consulta" profiles, a blank clinic name falls back to the category text and then to
        // "El lugar"; every other type falls back to "Consultorio".
        val consultorio = textoLimpio(m["consultorio"]).ifBlank {
            if (tipoFicha == "consulta") textoLimpio(m["categoria"]).ifBlank { "El lugar" }
            else "Consultorio"
        }
        val calificacionVerificada = m["calificacionVerificada"] == true
        return Doctor(
            id = id,
            name = textoLimpio(m["nombre"]).ifBlank {
                if (tipoFicha == "consulta") "El lugar" else "Especialista"
            },
            specialty = textoLimpio(m["especialidad"]).ifBlank { "Especialidad" },
            category = categoriaApp,
            clinicName = consultorio,
            rating = if (calificacionVerificada) numeroDecimal(m["calificacionDoctoralia"]) else 0.0,
            reviewsCount = if (calificacionVerificada) numeroEntero(m["opinionesDoctoralia"]) else 0,
            distanceKm = 0.0,
            priceClinic = numeroEntero(m["precioConsultorio"]),
            priceHome = if (domicilioActivo) numeroEntero(m["precioDomicilio"]) else null,
            isEmergency = m["atiendeUrgencias"] == true,
            address = direccion,
            schedule = textoLimpio(m["horario"]),
            scheduleBlocks = HorarioFormato.desdeFirestore(m["horarioBloques"]),
            about = textoLimpio(m["descripcion"]),
            phone = whatsappE164,
            isDoctoraliaVerified = calificacionVerificada,
            doctoraliaRating = numeroDecimal(m["calificacionDoctoralia"]),
            doctoraliaReviews = numeroEntero(m["opinionesDoctoralia"]),
            mediaHighlights = emptyList<MediaItem>(),
            photoUrl = m["fotoUrl"]?.toString().orEmpty(),
            offersClinic = consultorioActivo,
            addressNotes = textoLimpio(ubicacion?.get("referencias")),
            homeZone = textoLimpio(m["zonaDomicilio"]),
            latitude = lat,
            longitude = lng,
            // Ubicación exacta si hay place_id, pin manual o coordenadas fuera del punto central.
            hasMapPin = lat != 0.0 && lng != 0.0 &&
                (placeId.isNotBlank() || pinAjustado || !enCentroTunel),
            // Solo aparece si se pidió mostrarla y la calificación está verificada.
            showDoctoraliaPublic = m["mostrarDoctoraliaPublico"] == true && calificacionVerificada,
            doctoraliaUrl = textoLimpio(m["urlDoctoralia"]),
            tipoFicha = tipoFicha,
            tags = etiquetasDesde(m)
        )
    }

    /** Etiquetas de la ficha sin repetir; si no hay, la especialidad. */
    private fun etiquetasDesde(m: Map<String, Any?>): List<String> {
        // Nulls and blank entries are dropped and the rest are trimmed; a non-list value yields an
        // empty list.
        val etiquetas = (m["etiquetas"] as? List<*>)
            ?.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotBlank) }
            .orEmpty()
        if (etiquetas.isNotEmpty()) return etiquetas.distinct()
        // With no usable tags, the specialty becomes a one-element list, or the result is empty if
        // that is blank too.
        return textoLimpio(m["especialidad"]).takeIf(String::isNotBlank)?.let(::listOf).orEmpty()
    }

    /** Texto opcional de Firestore sin espacios a los lados; vacío si falta. */
    private fun textoLimpio(valor: Any?): String = valor?.toString()?.trim().orEmpty()

    /** Id de categoría de la app a partir del valor guardado. */
    private fun categoriaApp(valor: String?): String = Catalogo.idDesdeNombre(valor)

    /**
     * Numeric strings are parsed as doubles and truncated, so "4.7" gives 4; unparsable strings
     * and any other type give 0.
     */
    private fun numeroEntero(valor: Any?): Int = when (valor) {
        is Number -> valor.toInt()
        is String -> valor.toDoubleOrNull()?.toInt() ?: 0
        else -> 0
    }

    /**
     * Same fallback rules as numeroEntero, without truncation: "4.7" gives 4.7, and "abc" gives
     * 0.0.
     */
    private fun numeroDecimal(valor: Any?): Double = when (valor) {
        is Number -> valor.toDouble()
        is String -> valor.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
}
