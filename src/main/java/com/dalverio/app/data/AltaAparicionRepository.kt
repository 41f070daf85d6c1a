package com.dalverio.app.data

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.dalverio.app.model.HorarioBloque
import com.dalverio.app.model.HorarioFormato
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Singleton that loads and saves one sign-up record per user in Firestore. SALUD records live in
 * "medicos" and every other type lives in "negocios". Saves are checked against the "actualizado"
 * value remembered from the last read.
 */
object AltaAparicionRepository {
    /**
     * This is a getter, so every use calls FirebaseFirestore.getInstance() again rather than
     * holding a stored reference.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Monday-first day names, passed to HorarioFormato.lineas when the readable schedule text is
     * built.
     */
    private val dias = listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")
    private val particulas = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    /**
     * Keys are lowercase forms and values are the listed spellings, so a word that matches a key
     * in any letter case is replaced by its listed spelling.
     */
    private val tratamientos = listOf("", "", "", "", "", "", "", "", "", "", "", "")
        .associate { it.lowercase().trimEnd(*charArrayOf()) to it }

    /**
     * Splits the cleaned text into words and rewrites each one in order of priority: a listed
     * treatment wins first, then a matching word is kept as typed, then a particle after the first
     * word is lowercased, and otherwise the word is lowercased with the first character of each
     * match capitalized. The words are rejoined with single spaces.
     */
    private fun nombrePropio(valor: String): String {
        val texto = Regex("").replace(valor.trim(), " ")
        val palabras = texto.split(*charArrayOf())
        return palabras.mapIndexed { indice, palabra ->
            val baseTrat = palabra.lowercase()
            tratamientos[baseTrat.trimEnd(*charArrayOf())] ?: run {
                // This depends only on the whole text. When the input is all upper case, the
                // keep-as-typed branch is skipped, so every word goes through the lowercase path.
                val completoEnMayusculas = texto.uppercase() == texto
                // Fuera de un texto todo en mayúsculas, las palabras que coinciden se conservan tal cual
                if (!completoEnMayusculas && Regex("").matches(palabra)) {
                    palabra
                } else if (indice > 0 && particulas.contains(baseTrat)) {
                    baseTrat
                } else {
                    Regex("").replace(baseTrat) { coincidencia ->
                        val trozo = coincidencia.value
                        // Guards against an empty match, where trozo[0] would throw.
                        if (trozo.isNotEmpty()) trozo[0].uppercaseChar() + trozo.substring(1) else trozo
                    }
                }
            }
        }.joinToString(" ")
    }

    /**
     * Returns the signed-in user only if its uid equals the expected one, it is not anonymous, and
     * its email is verified. Otherwise it throws IllegalStateException("cuenta_no_disponible").
     * leer and guardar call it before touching Firestore.
     */
    private fun cuenta(esperado: String): FirebaseUser {
        val verificado = FirebaseAuth.getInstance().currentUser
            ?.takeIf { it.uid == esperado && !it.isAnonymous && it.isEmailVerified }
        return verificado ?: throw IllegalStateException("cuenta_no_disponible")
    }

    /**
     * The document id is the uid itself, so each account has at most one record per collection.
     */
    private fun ficha(uid: String, tipo: TipoAparicion) =
        db.collection(if (tipo == TipoAparicion.SALUD) "medicos" else "negocios").document(uid)

    /**
     * The first matching branch decides. For example, a document with suspendido=true and
     * publicado=true is SUSPENDIDA, and one with publicado=true and estadoPerfil "validado" is
     * PUBLICADA.
     */
    private fun estado(doc: DocumentSnapshot, tipo: TipoAparicion) = when {
        doc.getBoolean("suspendido") == true -> EstadoAparicion.SUSPENDIDA
        doc.getBoolean("publicado") == true -> EstadoAparicion.PUBLICADA
        (doc.getString("estadoPerfil") ?: doc.getString("estadoRevision")) == "validado" -> EstadoAparicion.VALIDADA
        (if (tipo == TipoAparicion.SALUD) doc.getString("estadoPerfil") == "en_revision" else doc.getBoolean("enviadoARevision") == true) -> EstadoAparicion.EN_REVISION
        // Both "rechazado" and "devuelto" map to DEVUELTA, which editable treats as changeable
        // again.
        doc.getString(if (tipo == TipoAparicion.SALUD) "estadoPerfil" else "estadoRevision") in listOf("rechazado", "devuelto") -> EstadoAparicion.DEVUELTA
        else -> EstadoAparicion.BORRADOR
    }

    // Última ficha leída por uid y tipo: su versión es la que guardar compara.
    private val leidas = HashMap<Pair<String, TipoAparicion>, AltaAparicion>()

    /**
     * Only these two states can be changed. guardar rejects any other state inside its
     * transaction, and leer loads promotions only for these states.
     */
    fun editable(estado: EstadoAparicion) = estado == EstadoAparicion.BORRADOR || estado == EstadoAparicion.DEVUELTA

    /**
     * Every read uses Source.SERVER and waits at most 15 seconds per call. A timeout or a failed
     * read surfaces as an exception from Tasks.await, and then nothing is cached.
     */
    suspend fun leer(uid: String, tipo: TipoAparicion): AltaAparicion = withContext(Dispatchers.IO) {
        cuenta(uid)
        val perfil = Tasks.await(ficha(uid, tipo).get(Source.SERVER), 15, TimeUnit.SECONDS)
        // Private data is fetched only for an existing SALUD record. For example, a first-time
        // business user gets an empty map.
        val privado = if (tipo == TipoAparicion.SALUD && perfil.exists()) {
            Tasks.await(ficha(uid, tipo).collection("privado").document("datos").get(Source.SERVER), 15, TimeUnit.SECONDS).data.orEmpty()
        } else {
            emptyMap()
        }
        // If there are several promotions for the uid, the one with id "alta_<uid>" is preferred,
        // and otherwise the first returned is used.
        val promocion = if (tipo != TipoAparicion.SALUD && perfil.exists() && editable(estado(perfil, tipo))) {
            val docs = Tasks.await(db.collection("promociones").whereEqualTo("negocioUid", uid).get(Source.SERVER), 15, TimeUnit.SECONDS).documents
            docs.firstOrNull { docSnapshot -> docSnapshot.id == "alta_$uid" } ?: docs.firstOrNull()
        } else null
        // The private map is on the right of +, so its values replace profile values with the same
        // key.
        val datos = perfil.data.orEmpty() + privado
        // The promotion fields are added under form keys. With no promotion they are null, and the
        // validity date comes back as yyyy-MM-dd text.
        val formulario = datos + mapOf(
            "tituloPromocion" to promocion?.getString("titulo"),
            "descripcionPromocion" to promocion?.getString("descripcion"),
            "fotoPromocion" to promocion?.getString("imagenUrl"),
            "enlacePromocion" to promocion?.getString("enlace"),
            "vigenciaPromocion" to promocion?.getTimestamp("vigenciaHasta")?.let { fechaPromo().format(it.toDate()) }
        )
        // The version is the "actualizado" timestamp, which is null when the document does not
        // exist. The result replaces the cached entry for this uid and type.
        AltaAparicion(
            estado = estado(perfil, tipo),
            datos = formulario,
            motivo = if (tipo == TipoAparicion.SALUD) (privado["motivoRechazo"] as? String).orEmpty() else perfil.getString("motivoRevision").orEmpty(),
            version = perfil.getTimestamp("actualizado"),
            promocionId = promocion?.id
        ).also { leidas[uid to tipo] = it }
    }

    /**
     * Both public save methods delegate to the same path and differ only in the enviar flag.
     */
    suspend fun guardarBorrador(uid: String, correo: String, tipo: TipoAparicion, campos: Bundle, horario: List<HorarioBloque>, resolver: ContentResolver) =
        guardarFormulario(uid, tipo, campos, horario, resolver, enviar = false)

    suspend fun enviarARevision(uid: String, correo: String, tipo: TipoAparicion, campos: Bundle, horario: List<HorarioBloque>, resolver: ContentResolver) =
        guardarFormulario(uid, tipo, campos, horario, resolver, enviar = true)

    /** Guarda el formulario con la versión leída y vuelve a leer, para que el siguiente guardado pase el control de versión; devuelve lo leído. */
    private suspend fun guardarFormulario(uid: String, tipo: TipoAparicion, campos: Bundle, horario: List<HorarioBloque>, resolver: ContentResolver, enviar: Boolean): AltaAparicion {
        // Each Bundle key is read as a string, and a null result becomes an empty string.
        val mapa = campos.keySet().associateWith { campos.getString(it).orEmpty() }
        // Only non-blank attachment fields are prepared. Each value is parsed as a Uri, and only
        // "documento" is flagged as a document.
        val adjuntos = listOf("foto", "documento", "fotoPromocion").filter { mapa[it].orEmpty().isNotBlank() }
            .associateWith { prepararAdjuntoAlta(resolver, Uri.parse(mapa.getValue(it)), esDocumento = it == "documento") }
        // If this uid and type were never read, a fresh read supplies the version. The re-read
        // afterwards stores the new server timestamp, so a second save in a row does not fail the
        // version check.
        guardar(uid, tipo, leidas[uid to tipo] ?: leer(uid, tipo), mapa, horario, adjuntos, enviar)
        return leer(uid, tipo)
    }

    /**
     * Runs two transactions. The first creates a missing record, and the second applies the form
     * only if the stored "actualizado" still equals anterior.version. A stale version makes the
     * second transaction fail, and Tasks.await then throws.
     */
    suspend fun guardar(
        uid: String,
        tipo: TipoAparicion,
        anterior: AltaAparicion,
        campos: Map<String, String>,
        horario: List<HorarioBloque>,
        adjuntos: Map<String, AdjuntoAlta>,
        enviar: Boolean
    ): Unit = withContext(Dispatchers.IO) {
        val usuario = cuenta(uid)
        val doc = ficha(uid, tipo)
        val esSalud = tipo == TipoAparicion.SALUD
        // This is a server-side sentinel, so every field set from it gets the commit time, not the
        // device clock.
        val ahora = FieldValue.serverTimestamp()
        val catalogo = Catalogo.porId(campos["categoria"])
        val esCita = esSalud && catalogo?.tipoFicha == "cita"
        val nombre = nombrePropio(campos["nombre"].orEmpty())
        val consultorio = nombrePropio(campos["consultorio"].orEmpty())
        val etiquetas = campos["etiquetas"].orEmpty().split(*charArrayOf()).filter(String::isNotBlank)
        // The pause keys are written only when the block has them.
        val bloques = horario.map { bloque -> buildMap<String, Any?> { put("dias", bloque.dias); put("desde", bloque.desde); put("hasta", bloque.hasta); bloque.pausaDesde?.let { put("pausaDesde", it) }; bloque.pausaHasta?.let { put("pausaHasta", it) } } }
        val publicable = buildMap<String, Any?> {
            // A SALUD record with a blank name falls back to the normalized consultorio.
            put("nombre", nombre.ifBlank { if (esSalud) consultorio else "" })
            // SALUD stores the catalog display name, empty when the category is unknown.
            // Businesses store the raw category value.
            put("categoria", if (esSalud) catalogo?.nombre.orEmpty() else campos["categoria"].orEmpty())
            put("descripcion", campos["descripcion"].orEmpty().trim())
            put("horarioBloques", bloques)
            put("horario", HorarioFormato.lineas(horario, dias, "", "").joinToString("; "))
            if (esSalud) {
                put("tipoFicha", catalogo?.tipoFicha ?: "cita")
                put("consultorio", consultorio)
                put("especialidad", campos["especialidad"].orEmpty().ifBlank { etiquetas.firstOrNull().orEmpty() })
                put("etiquetas", etiquetas)
                if (esCita) {
                    // The consultorio mode stays on unless it is explicitly "false", while
                    // domicilio is on only when it is "true". A price is kept only for an active
                    // mode. For example, precioConsultorio "500" gives 500, "abc" gives null, and
                    // turning the mode off also gives null.
                    val apagado = campos["consultorioActivo"] == "false"
                    val domicilio = campos["domicilio"] == "true"
                    put("consultorioActivo", !apagado)
                    put("domicilioActivo", domicilio)
                    put("precioConsultorio", campos["precioConsultorio"]?.toIntOrNull()?.takeIf { !apagado })
                    put("precioDomicilio", campos["precioDomicilio"]?.toIntOrNull()?.takeIf { domicilio })
                    put("zonaDomicilio", if (domicilio) nombrePropio(campos["zonaDomicilio"].orEmpty()) else "")
                    put("atiendeUrgencias", campos["atiendeUrgencias"] == "true")
                    put("urlDoctoralia", campos["urlDoctoralia"].orEmpty().trim())
                    // A comma decimal is accepted and the value is rounded to one decimal. For
                    // example, "4,56" becomes 4.56, then rint(45.6)=46, giving 4.6. Values outside
                    // 1 to 5, such as "0.5", become null.
                    put("calificacionDoctoralia", campos["calificacionDoctoralia"]?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it in 1.0..5.0 }?.let { rating -> Math.rint(rating * 10) / 10 })
                    put("opinionesDoctoralia", campos["opinionesDoctoralia"]?.toLongOrNull())
                    put("mostrarDoctoraliaPublico", campos["mostrarDoctoraliaPublico"] == "true")
                } else {
                    // SALUD records that are not cita get fixed mode values, so old prices are
                    // cleared.
                    put("consultorioActivo", true)
                    put("domicilioActivo", false)
                    put("precioConsultorio", null)
                    put("precioDomicilio", null)
                }
            } else {
                put("productosServicios", campos["productosServicios"].orEmpty().trim())
                put("enlace", normalizarEnlaceAlta(campos["enlace"].orEmpty()))
                put("redSocial", normalizarEnlaceAlta(campos["redSocial"].orEmpty()))
                put("promocionesPensadas", campos["promocionesPensadas"].orEmpty().trim())
                put("colonia", nombrePropio(campos["colonia"].orEmpty()))
                put("domicilioActivo", campos["domicilio"] == "true")
            }
        }
        // A new auto-id document reference is made only when a document is attached. It is written
        // inside the second transaction.
        val documento = adjuntos["documento"]?.let { doc.collection("documentos").document() }
        val foto = adjuntos["foto"]
        val quitarFoto = campos["fotoQuitar"] == "true"

        // Crea la ficha base si todavía no existe.
        Tasks.await(db.runTransaction { transaction ->
            val actual = transaction.get(doc)
            // The base record is created only when the document is missing and no version was
            // read. The new record has no "actualizado", so the second check compares null with
            // null and passes.
            if (!actual.exists() && anterior.version == null) {
                transaction.set(doc, if (esSalud) {
                    mapOf("uid" to uid, "estadoPerfil" to "borrador", "publicado" to false, "creado" to ahora)
                } else {
                    mapOf("publicado" to false, "suspendido" to false, "creado" to ahora)
                })
            }
        }, 15, TimeUnit.SECONDS)

        // Aplica los cambios solo si la ficha sigue en la versión leída y es editable.
        Tasks.await(db.runTransaction { transaction ->
            val actual = transaction.get(doc)
            // require throws IllegalArgumentException, which aborts the transaction with nothing
            // written.
            require(actual.exists() && actual.getTimestamp("actualizado") == anterior.version && editable(estado(actual, tipo)))
            // The stored location is copied first, so keys the form does not rewrite, such as
            // earlier coordinates, survive the update.
            val ubicacionActual = (actual.get("ubicacion") as? Map<*, *>)?.entries.orEmpty().associate { it.key.toString() to it.value }
            val calle = campos["calle"].orEmpty().trim()
            val numero = campos["numero"].orEmpty().trim()
            val coloniaUbicacion = nombrePropio(campos["colonia"].orEmpty())
            val municipio = campos[""].orEmpty().trim()
            // When no address is typed, one is built from its parts with blank parts skipped. For
            // example, calle "Juárez", numero "12" and colonia "Centro", with the remaining part
            // blank, give "Juárez 12, Centro".
            val direccion = campos["direccion"].orEmpty().trim()
                .ifBlank { listOf(listOf(calle, numero).filter(String::isNotBlank).joinToString(" "), coloniaUbicacion, municipio).filter(String::isNotBlank).joinToString(", ") }
            val ubicacion = buildMap<String, Any?> {
                putAll(ubicacionActual)
                put("direccionFormateada", direccion)
                put("calle", calle)
                put("numero", numero)
                put("colonia", coloniaUbicacion)
                put("", municipio)
                put("referencias", campos["referencias"].orEmpty().trim())
                // Coordinates are replaced only when the pin is marked adjusted and both values
                // parse as numbers.
                if (campos["pinAjustado"] == "true" && campos["lat"]?.toDoubleOrNull() != null && campos["lng"]?.toDoubleOrNull() != null) {
                    put("lat", campos["lat"]!!.toDouble())
                    put("lng", campos["lng"]!!.toDouble())
                    put("pinAjustado", true)
                }
                // A moved pin clears placeId.
                if (campos["pinMovido"] == "true") put("placeId", "")
            }
            val cambios = publicable + buildMap<String, Any?> {
                put("ubicacion", ubicacion)
                put("actualizado", ahora)
                // fotoUrl is written only for a new photo or a removal, and a removal stores an
                // empty string. Otherwise the stored photo is left as it is.
                if (foto != null || quitarFoto) put("fotoUrl", foto?.contenido.orEmpty())
            }
            val email = usuario.email.orEmpty()
            val privado = doc.collection("privado").document("datos")
            if (esSalud) {
                val revision = buildMap<String, Any?> {
                    // Only cita records keep a license number, and every other record stores an
                    // empty string.
                    put("cedulaNumero", (if (esCita) campos["cedulaNumero"] else null).orEmpty())
                    when {
                        documento != null -> {
                            // The attachment document and the record update commit together.
                            // cedulaUrl points to the attachment by its path with a "documento:"
                            // prefix.
                            transaction.set(documento, mapOf("tipo" to adjuntos["documento"]!!.tipo, "contenido" to adjuntos["documento"]!!.contenido, "creado" to ahora))
                            put("cedulaUrl", "documento:${documento.path}")
                        }
                        // With neither a new document nor a removal, cedulaUrl is absent from the
                        // map, and the merge keeps the stored value.
                        campos["documentoQuitar"] == "true" -> put("cedulaUrl", "")
                    }
                }
                // A merge write keeps existing private fields. The same revision data also goes to
                // the "revision" document.
                transaction.set(privado, revision + mapOf("email" to email, "whatsapp" to telefonoAlta(campos["whatsapp"].orEmpty())), SetOptions.merge())
                transaction.set(doc.collection("privado").document("revision"), revision, SetOptions.merge())
                // update requires the document to exist, which was checked above. Sending sets
                // estadoPerfil to "en_revision" and records when it was sent.
                transaction.update(doc, cambios + (if (enviar) mapOf("estadoPerfil" to "en_revision", "enviadoARevision" to ahora) else emptyMap()))
            } else {
                transaction.set(privado, mapOf("email" to email), SetOptions.merge())
                transaction.update(doc, cambios + (if (enviar) mapOf("enviadoARevision" to true) else emptyMap()))
                val titulo = campos["tituloPromocion"].orEmpty().trim()
                // A promotion is written only when a title is present, so clearing the title
                // leaves any stored promotion unchanged.
                if (titulo.isNotBlank()) {
                    // The promotion id found by leer is reused, and otherwise the fixed id
                    // "alta_<uid>" is used.
                    val destino = db.collection("promociones").document(anterior.promocionId ?: "alta_$uid")
                    val promo = buildMap<String, Any?> {
                        put("negocio", nombre)
                        put("titulo", titulo)
                        put("descripcion", campos["descripcionPromocion"].orEmpty().trim())
                        put("categoria", campos["categoria"].orEmpty())
                        put("colonia", nombrePropio(campos["colonia"].orEmpty()))
                        put("enlace", normalizarEnlaceAlta(campos["enlacePromocion"].orEmpty()))
                        put("vigenciaHasta", vigenciaPromo(campos["vigenciaPromocion"].orEmpty()))
                        put("actualizado", ahora)
                        if (adjuntos["fotoPromocion"] != null || campos["fotoPromocionQuitar"] == "true") put("imagenUrl", adjuntos["fotoPromocion"]?.contenido.orEmpty())
                    }
                    // A new promotion gets ownership fields and starts unpublished. An existing
                    // one is updated, which fails the transaction if that document no longer
                    // exists.
                    if (anterior.promocionId == null) transaction.set(destino, promo + mapOf("negocioUid" to uid, "creadoPorUid" to uid, "publicado" to false, "creado" to ahora), SetOptions.merge())
                    else transaction.update(destino, promo)
                }
            }
        }, 20, TimeUnit.SECONDS)
    }
}

/**
 * Keeps only the digits and drops a leading "52" from 12-digit numbers. For example, "+52 (55)
 * 1234-5678" becomes "525512345678" and then "5512345678". Digit strings of any other length are
 * returned unchanged.
 */
fun telefonoAlta(valor: String): String {
    val soloDigitos = valor.filter { it in '0'..'9' }
    return if (soloDigitos.length == 12 && soloDigitos.startsWith("52")) {
        soloDigitos.drop(2)
    } else {
        soloDigitos
    }
}

/**
 * A new formatter is built on every call. Non-lenient parsing rejects out-of-range month or day
 * values instead of rolling them over.
 */
private fun fechaPromo(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
    isLenient = false
}

/**
 * Blank text gives null. Text that cannot be parsed makes SimpleDateFormat.parse throw
 * ParseException. A valid date is moved to 23:59:59 in the default time zone, so the promotion
 * stays valid through that whole day.
 */
internal fun vigenciaPromo(vigencia: String): Timestamp? {
    val fecha = fechaPromo()
    if (vigencia.isBlank()) return null
    val parsed = fecha.parse(vigencia) ?: return null
    val calendar = Calendar.getInstance().apply {
        time = parsed
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
    }
    return Timestamp(calendar.time)
}

fun normalizarEnlaceAlta(valor: String): String {
    val enlace = valor.trim()
    return if (enlace.isBlank() || enlace.contains("://")) enlace else "https://$enlace"
}
