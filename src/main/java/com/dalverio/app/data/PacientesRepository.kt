/*
 * Manages the patient's Firebase session and the profile state that hangs off it. start builds the
 * Google sign-in client and registers an auth-state listener. That listener decides whether a
 * patient session exists, and through escuchar it follows the patient's document in `pacientes` to
 * fill favoritos and seguimiento. Sign-in completes either through completarEntrada with a Google
 * result or through enviarEnlaceCorreo and then completarEntradaConEnlace, with the address kept
 * in private preferences between the two calls. Favorite and follow-up changes update the local
 * sets first and are then merged into the profile document.
 */
package com.dalverio.app.data

import android.content.Context
import android.content.Intent
import android.util.Patterns
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.dalverio.app.R
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sesión de paciente de DalveRio. Un paciente entra con su cuenta de Google
 * o con un enlace enviado a su correo; su perfil, favoritos y seguimiento se
 * guardan en la colección de pacientes.
 */
object PacientesRepository {
    private const val TAG = "PacientesRepository"
    private const val COLECCION = "pacientes"
    /**
     * This preferences file is shared by guardarCorreoEnlace, obtenerCorreoEnlace and
     * borrarCorreoEnlace. Renaming it loses any address stored between sending a link and opening
     * it.
     */
    private const val PREFS_PACIENTE = "midoc_paciente_prefs"
    private const val CLAVE_CORREO_ENLACE = "correo_enlace"

    private val _sesion = MutableStateFlow<PacienteSesion?>(null)
    val sesion: StateFlow<PacienteSesion?> = _sesion.asStateFlow()
    /**
     * Starts false and is set true by the auth listener or by start's failure path; nothing here
     * sets it back to false.
     */
    private val _authListo = MutableStateFlow(false)
    /**
     * Pasa a true con el primer aviso de Firebase Auth, o si Auth no está
     * disponible. Hasta entonces no se sabe si hay o no un paciente.
     */
    val authListo: StateFlow<Boolean> = _authListo.asStateFlow()
    /** ids de los médicos que el paciente guardó como favoritos. */
    private val _favoritos = MutableStateFlow<Set<String>>(emptySet())
    val favoritos: StateFlow<Set<String>> = _favoritos.asStateFlow()

    /** ids de los médicos que el paciente tiene en seguimiento. */
    private val _seguimiento = MutableStateFlow<Set<String>>(emptySet())
    val seguimiento: StateFlow<Set<String>> = _seguimiento.asStateFlow()

    /**
     * Stays null until start succeeds. While it is null, intentEntrar returns null,
     * pedirLoginFavorito launches nothing and salir skips the Google sign-out.
     */
    private var cliente: GoogleSignInClient? = null
    /**
     * Follows the current patient's profile document. escuchar replaces it, and the signed-out
     * branch of the auth listener removes it.
     */
    private var escuchaPerfil: ListenerRegistration? = null

    /**
     * Reads local state, which stays null until the auth listener has run. It therefore returns
     * false before authListo is true, even if Firebase already has a user.
     */
    fun estaRegistrado(): Boolean = _sesion.value != null

    /**
     * El correo con el que el paciente pidió el enlace, guardado para completar
     * la entrada cuando lo abra sin tener que volver a escribirlo.
     */
    fun guardarCorreoEnlace(context: Context, correo: String) {
        // Stores the address trimmed and lower-cased, matching enviarEnlaceCorreo. apply() writes
        // it asynchronously.
        context.getSharedPreferences(PREFS_PACIENTE, Context.MODE_PRIVATE)
            .edit().putString(CLAVE_CORREO_ENLACE, correo.trim().lowercase()).apply()
    }

    /**
     * Returns null when nothing is stored, such as before any link was requested or after
     * borrarCorreoEnlace.
     */
    fun obtenerCorreoEnlace(context: Context): String? =
        context.getSharedPreferences(PREFS_PACIENTE, Context.MODE_PRIVATE)
            .getString(CLAVE_CORREO_ENLACE, null)

    /**
     * completarEntradaConEnlace calls this only after a successful sign-in, so a failed attempt
     * keeps the address for a retry.
     */
    fun borrarCorreoEnlace(context: Context) {
        context.getSharedPreferences(PREFS_PACIENTE, Context.MODE_PRIVATE)
            .edit().remove(CLAVE_CORREO_ENLACE).apply()
    }

    /** Médico que el paciente quiso marcar como favorito antes de entrar. */
    private var pendienteFavorito: String? = null

    /**
     * The whole setup runs inside runCatching. Any exception is logged and still marks authListo
     * true, so screens waiting on it stop waiting.
     */
    fun start(context: Context) {
        runCatching {
            if (FirebaseApp.getApps(context.applicationContext).isEmpty()) {
                FirebaseApp.initializeApp(context.applicationContext)
            }
            val opciones = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            cliente = GoogleSignIn.getClient(context.applicationContext, opciones)
            // The listener runs once on registration with the current user and again on each
            // sign-in or sign-out. It therefore restores a saved session and also reacts to later
            // changes.
            FirebaseAuth.getInstance().addAuthStateListener { auth ->
                val user = auth.currentUser
                // An anonymous user counts as having no patient session and takes the cleared
                // branch below.
                if (user != null && !user.isAnonymous) {
                    // Un paciente distinto no hereda lo escrito por el anterior.
                    if (_sesion.value?.uid != user.uid) BorradoresChat.limpiar()
                    escuchar(user.uid, user.displayName.orEmpty(), user.email.orEmpty(), user.photoUrl?.toString().orEmpty())
                } else {
                    // Sin paciente: se limpian los borradores y el estado de la sesión.
                    BorradoresChat.limpiar()
                    // The profile listener is removed before the sets are emptied, so a late
                    // snapshot of the old document cannot refill them.
                    escuchaPerfil?.remove(); escuchaPerfil = null; _sesion.value = null; _favoritos.value = emptySet(); _seguimiento.value = emptySet()
                }
                // Set after sesion is updated for this event, so a reader that checks authListo
                // and then sesion sees the outcome of the same event.
                _authListo.value = true
            }
        }.onFailure {
            Registro.advertencia("paciente.auth_no_disponible", it)
            _authListo.value = true
        }
    }

    /** Intent del selector de cuentas. */
    fun intentEntrar(): Intent? = cliente?.signInIntent

    /**
     * Entra en Firebase con la cuenta ya elegida y guarda su perfil.
     */
    fun completarEntrada(data: Intent?, context: Context) {
        // getResult throws ApiException when the Google pick fails or is cancelled. The onFailure
        // below turns a cancel into silence and any other error into a toast.
        runCatching {
            val idToken = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)?.idToken
            if (idToken.isNullOrBlank()) {
                Toast.makeText(context, R.string.aviso_google_no_entro, Toast.LENGTH_SHORT).show()
                // runCatching is inline, so this return leaves completarEntrada itself and
                // onFailure does not run.
                return
            }
            val credencial = GoogleAuthProvider.getCredential(idToken, null)
            val usuarioActual = FirebaseAuth.getInstance().currentUser

            // Si hay una sesión anónima activa, se vincula con la cuenta
            val tarea = if (usuarioActual != null && usuarioActual.isAnonymous) {
                // Linking keeps the anonymous user's uid, so data written under that uid stays
                // with the account.
                usuarioActual.linkWithCredential(credencial)
            } else {
                FirebaseAuth.getInstance().signInWithCredential(credencial)
            }

            // This block only writes the profile and replays a pending favorite; sesion is set in
            // the auth listener, not here.
            tarea.addOnSuccessListener { resultado ->
                resultado.user?.let { usuario ->
                    guardarPerfil(usuario.uid, usuario.displayName.orEmpty(), usuario.email.orEmpty(), usuario.photoUrl?.toString().orEmpty())
                    // Si el paciente había pedido un favorito antes de entrar, ahora sí puede apuntarlo.
                    pendienteFavorito?.let { pendiente ->
                        if (!(_favoritos.value).contains(pendiente)) alternarFavorito(pendiente)
                        // Cleared even when the doctor was already a favorite, so the pending
                        // request is applied at most once.
                        pendienteFavorito = null
                    }
                }
            }.addOnFailureListener {
                // Si no se pudo vincular la sesión anónima, se entra directamente.
                if (usuarioActual != null && usuarioActual.isAnonymous) {
                    // Signing in directly makes the Google user current instead of the anonymous
                    // one, so data under the anonymous uid is no longer on the current account.
                    FirebaseAuth.getInstance().signInWithCredential(credencial)
                        .addOnSuccessListener { resultado ->
                            resultado.user?.let { usuario ->
                                guardarPerfil(usuario.uid, usuario.displayName.orEmpty(), usuario.email.orEmpty(), usuario.photoUrl?.toString().orEmpty())
                                // Si el paciente había pedido un favorito antes de entrar, ahora sí puede apuntarlo.
                                pendienteFavorito?.let { pendiente ->
                                    if (!(_favoritos.value).contains(pendiente)) alternarFavorito(pendiente)
                                    pendienteFavorito = null
                                }
                            }
                        }
                        .addOnFailureListener { Toast.makeText(context, R.string.aviso_sesion_no_guardada, Toast.LENGTH_SHORT).show() }
                } else {
                    Toast.makeText(context, R.string.aviso_sesion_no_guardada, Toast.LENGTH_SHORT).show()
                }
            }
        }.onFailure {
            // Backing out of the account picker shows nothing. Every other exception, including
            // those thrown after getResult, shows the Google error toast.
            if (it is ApiException && it.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) return
            Toast.makeText(context, R.string.aviso_google_no_entro, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * LISTO means the data was removed and the Auth user deleted. ES_MEDICO means nothing was
     * touched. REAUTENTICAR means Firebase requires a recent login. ERROR is any other failure,
     * possibly after some steps already ran.
     */
    enum class ResultadoEliminar { LISTO, ES_MEDICO, REAUTENTICAR, ERROR }

    /**
     * Runs blocking Tasks.await calls on Dispatchers.IO and reports once, on the main thread. With
     * no current user it reports ERROR at once, on the caller's thread, and starts nothing.
     */
    fun eliminarCuenta(terminar: (ResultadoEliminar) -> Unit) {
        val usuario = FirebaseAuth.getInstance().currentUser ?: return terminar(ResultadoEliminar.ERROR)
        val uid = usuario.uid
        val fs = FirebaseFirestore.getInstance()

        CoroutineScope(Dispatchers.IO).launch {
            val resultado = try {
                // Protección: si el usuario es médico, su cuenta no se borra desde aquí.
                val doc = Tasks.await(fs.collection("medicos").document(uid).get())
                // A `medicos` document under the same uid stops the process before any write, so
                // that account keeps all its data.
                if (doc.exists()) {
                    ResultadoEliminar.ES_MEDICO
                } else {
                    // Anonimizar conversaciones (nombre genérico y marca de eliminado)
                    val convs = Tasks.await(fs.collection("conversaciones").whereEqualTo("pacienteUid", uid).get())
                    // Conversations are relabelled, not deleted. Each update is awaited in turn,
                    // so a failure midway leaves the earlier ones already changed.
                    for (c in convs.documents) {
                        Tasks.await(c.reference.update(mapOf(
                            "pacienteNombre" to "Paciente eliminado",
                            "pacienteEliminado" to true
                        )))
                    }

                    // Borrar solicitudes pendientes
                    val sols = Tasks.await(fs.collection("solicitudes").whereEqualTo("pacienteUid", uid).get())
                    // Requests are deleted one at a time with the same stop-on-first-failure
                    // behavior.
                    for (s in sols.documents) {
                        Tasks.await(s.reference.delete())
                    }

                    // Borrar perfil de paciente
                    Tasks.await(fs.collection("pacientes").document(uid).delete())

                    // Borrar usuario de Authentication
                    Tasks.await(usuario.delete())

                    ResultadoEliminar.LISTO
                }
            } catch (e: ExecutionException) {
                // Tasks.await wraps a task failure in ExecutionException, so the Auth cause is
                // read from e.cause. Because the Auth user is deleted last, by the time
                // REAUTENTICAR is returned the conversations, requests and profile have already
                // been changed.
                if (e.cause is FirebaseAuthRecentLoginRequiredException) ResultadoEliminar.REAUTENTICAR else ResultadoEliminar.ERROR
            } catch (e: Exception) {
                // Catches InterruptedException and any other exception not caught above.
                ResultadoEliminar.ERROR
            }

            withContext(Dispatchers.Main) {
                // Tras borrar la cuenta, o si hay que volver a entrar, se cierra la sesión antes de avisar.
                if (resultado == ResultadoEliminar.LISTO || resultado == ResultadoEliminar.REAUTENTICAR) salir()
                terminar(resultado)
            }
        }
    }

    /**
     * Signs out of both Firebase and the Google client, so the next intentEntrar shows the account
     * picker instead of reusing the last account. Session fields are cleared by the auth listener,
     * not here.
     */
    fun salir() {
        BorradoresChat.limpiar() // Quien sale no deja borradores.
        pendienteFavorito = null
        FirebaseAuth.getInstance().signOut()
        cliente?.signOut()
    }

    // El correo sin contraseña: Firebase manda el enlace y quien lo abre entra
    // como paciente.
    fun enviarEnlaceCorreo(correo: String, context: Context, onResultado: (Boolean, Int?) -> Unit) {
        val correoNormalizado = correo.trim().lowercase()
        val esValido = correoNormalizado.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(correoNormalizado).matches()
        if (!esValido) {
            onResultado(false, R.string.aviso_correo_invalido)
            return
        }
        runCatching {
            // The address is saved before sending, so it stays stored even when the send fails.
            guardarCorreoEnlace(context, correoNormalizado)
            // handleCodeInApp(true) makes the link finish sign-in inside the app rather than on a
            // web page. The package name lets the link open this app, and false means it does not
            // ask to install it.
            val settings = ActionCodeSettings.newBuilder()
                .setUrl("https://app-pacientes.example/acceso")
                .setHandleCodeInApp(true)
                .setAndroidPackageName("com.dalverio.app", false, null)
                .build()
            FirebaseAuth.getInstance().sendSignInLinkToEmail(correoNormalizado, settings)
                .addOnSuccessListener {
                    Registro.info("paciente.enlace_correo_enviado")
                    onResultado(true, null)
                }
                .addOnFailureListener { error ->
                    Registro.advertencia("paciente.enlace_correo_fallo", error)
                    onResultado(false, R.string.aviso_correo_no_enviado)
                }
        }.onFailure {
            Registro.advertencia("paciente.enlace_correo_error", it)
            onResultado(false, R.string.aviso_correo_no_enviado)
        }
    }

    /**
     * Null or blank input is rejected without calling Firebase. An exception from Firebase is
     * logged and treated as not being a sign-in link.
     */
    fun esEnlaceDeAcceso(enlace: String?): Boolean =
        !enlace.isNullOrBlank() && runCatching { FirebaseAuth.getInstance().isSignInWithEmailLink(enlace) }
            .getOrElse { Registro.advertencia("paciente.comprobar_enlace_fallo", it); false }

    fun completarEntradaConEnlace(enlace: String, correoManual: String? = null, context: Context, onResultado: (Boolean, Int?) -> Unit) {
        val auth = FirebaseAuth.getInstance()
        if (!auth.isSignInWithEmailLink(enlace)) {
            onResultado(false, R.string.aviso_enlace_invalido)
            return
        }
        // A typed address wins over the stored one. A blank correoManual falls back to the stored
        // one, so "  " uses whatever enviarEnlaceCorreo saved.
        val correo = correoManual?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            ?: obtenerCorreoEnlace(context)
        // A link opened on another device, or after app data was cleared, finds nothing stored.
        // The caller must then ask for the address and call again with correoManual.
        if (correo.isNullOrBlank()) {
            onResultado(false, R.string.aviso_correo_necesario_para_enlace)
            return
        }
        runCatching {
            val credencial = EmailAuthProvider.getCredentialWithLink(correo, enlace)
            val usuarioActual = auth.currentUser
            // Makes the same choice as completarEntrada: an anonymous user is upgraded in place,
            // and anyone else signs in directly.
            val tarea = if (usuarioActual != null && usuarioActual.isAnonymous) {
                usuarioActual.linkWithCredential(credencial)
            } else {
                auth.signInWithCredential(credencial)
            }
            tarea.addOnSuccessListener { resultado ->
                resultado.user?.let { usuario ->
                    val nombre = usuario.displayName.orEmpty()
                    // If the Firebase user has no email, the address used to build the credential
                    // is stored instead.
                    guardarPerfil(usuario.uid, nombre, usuario.email ?: correo, usuario.photoUrl?.toString().orEmpty())
                    borrarCorreoEnlace(context)
                    pendienteFavorito?.let { id ->
                        if (!_favoritos.value.contains(id)) alternarFavorito(id)
                        pendienteFavorito = null
                    }
                    onResultado(true, null)
                }
            }.addOnFailureListener {
                if (usuarioActual != null && usuarioActual.isAnonymous) {
                    // No se pudo vincular la sesión anónima: se entra directamente.
                    auth.signInWithCredential(credencial)
                        .addOnSuccessListener { resultado ->
                            resultado.user?.let { usuario ->
                                val nombre = usuario.displayName.orEmpty()
                                guardarPerfil(usuario.uid, nombre, usuario.email ?: correo, usuario.photoUrl?.toString().orEmpty())
                                borrarCorreoEnlace(context)
                                pendienteFavorito?.let { id ->
                                    if (!_favoritos.value.contains(id)) alternarFavorito(id)
                                    pendienteFavorito = null
                                }
                                onResultado(true, null)
                            }
                        }
                        .addOnFailureListener {
                            Registro.advertencia("paciente.enlace_sign_in_fallo", it)
                            onResultado(false, R.string.aviso_sesion_no_guardada)
                        }
                } else {
                    Registro.advertencia("paciente.enlace_sign_in_fallo", it)
                    onResultado(false, R.string.aviso_sesion_no_guardada)
                }
            }
        }.onFailure {
            Registro.advertencia("paciente.enlace_error_inesperado", it)
            onResultado(false, R.string.aviso_sesion_no_guardada)
        }
    }

    /**
     * Apunta al médico en el seguimiento del paciente, en el estado local y en
     * su perfil.
     */
    fun marcarSeguimiento(medicoId: String) {
        // Nothing happens without a signed-in user or with a blank id. Adding an id already
        // present changes nothing, either in the local set or through arrayUnion.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (medicoId.isBlank()) return
        _seguimiento.value = _seguimiento.value + medicoId
        // A merge with arrayUnion creates the document if it is missing, adds the id at most once
        // and leaves other fields alone.
        FirebaseFirestore.getInstance().collection(COLECCION).document(uid)
            .set(mapOf("seguimiento" to FieldValue.arrayUnion(medicoId), "actualizado" to FieldValue.serverTimestamp()), SetOptions.merge())
    }

    /**
     * Recuerda el médico y abre la entrada con Google; el favorito se marca
     * cuando la entrada se completa.
     */
    fun pedirLoginFavorito(medicoId: String, lanzarLogin: (Intent) -> Unit) {
        // Stored even when cliente is null. In that case no login starts, and the id waits for the
        // next successful sign-in or for salir.
        pendienteFavorito = medicoId
        cliente?.signInIntent?.let(lanzarLogin)
    }

    /**
     * Returns null when nothing was done (no user or a blank id). Otherwise it returns the new
     * state, true if the doctor is now a favorite. The local set flips at once and is rolled back
     * if the write fails. alTerminar receives the intended state and whether it was saved.
     */
    fun alternarFavorito(medicoId: String, alTerminar: (siQuedo: Boolean, siGuardo: Boolean) -> Unit = { _, _ -> }): Boolean? {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
        if (medicoId.isBlank()) return null
        val antes = _favoritos.value
        // Computed from the set before the change. For example, antes = {a} with medicoId = a
        // gives false and an arrayRemove write.
        val quedoFavorita = medicoId !in antes
        _favoritos.value = FavoritosLogica.alternar(antes, medicoId)
        FirebaseFirestore.getInstance().collection(COLECCION).document(uid)
            .set(
                mapOf(
                    "favoritos" to if (quedoFavorita) FieldValue.arrayUnion(medicoId) else FieldValue.arrayRemove(medicoId),
                    "actualizado" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            )
            .addOnSuccessListener { alTerminar(quedoFavorita, true) }
            .addOnFailureListener {
                Registro.advertencia("paciente.favorito_no_guardado", it)
                // Passes the current set, not antes, along with the direction of the failed
                // change, so anything that arrived in the meantime is part of the input.
                _favoritos.value = FavoritosLogica.revertir(_favoritos.value, medicoId, quedoFavorita)
                alTerminar(quedoFavorita, false)
            }
        return quedoFavorita
    }

    /**
     * Publishes a provisional session at once from the Auth profile, then follows the profile
     * document. Each snapshot may correct the name and replaces favoritos and seguimiento
     * entirely.
     */
    private fun escuchar(uid: String, nombre: String, email: String, fotoUrl: String) {
        // Removing the previous listener first keeps snapshots of an earlier uid from overwriting
        // the new patient's sets.
        escuchaPerfil?.remove()
        // La etiqueta se arma con ConsultorioLogica.nombrePerfil y se corrige con el nombre guardado en el perfil.
        _sesion.value = PacienteSesion(uid, ConsultorioLogica.nombrePerfil(nombre, null, email), email, fotoUrl)
        escuchaPerfil = FirebaseFirestore.getInstance().collection(COLECCION).document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Registro.advertencia("paciente.perfil_no_leido", error)
                    return@addSnapshotListener
                }
                val datos = snapshot?.data
                val nombreActual = ConsultorioLogica.nombrePerfil(nombre, datos?.get("nombre") as? String, email)
                val actual = _sesion.value
                // The uid check skips the name update when the session now belongs to someone
                // else. The inequality skips a copy that would change nothing.
                if (actual != null && actual.uid == uid && actual.nombre != nombreActual) _sesion.value = actual.copy(nombre = nombreActual)
                _favoritos.value = FavoritosLogica.idsDe(datos?.get("favoritos"))
                _seguimiento.value = FavoritosLogica.idsDe(datos?.get("seguimiento"))
            }
    }

    /**
     * Merges only these fields, so favoritos, seguimiento and other profile data survive each
     * sign-in. A name that cleans to empty is left out rather than overwriting a stored one.
     */
    private fun guardarPerfil(uid: String, nombre: String, email: String, fotoUrl: String) {
        // metadatos, no historias médicas
        val datos = mutableMapOf<String, Any>()
        // Mismo filtro que al renombrar.
        val nombreLimpio = ConsultorioLogica.nombreParaConversacion(null, nombre)
        if (nombreLimpio.isNotEmpty()) datos["nombre"] = nombreLimpio
        datos["email"] = email
        datos["fotoUrl"] = fotoUrl
        datos["actualizado"] = FieldValue.serverTimestamp()
        FirebaseFirestore.getInstance().collection(COLECCION).document(uid)
            .set(datos, SetOptions.merge())
    }

    /**
     * Guarda el nombre del paciente en su perfil.
     */
    fun guardarNombre(nombre: String) {
        // Returns without writing when no one is signed in or when the cleaned name is empty. The
        // session copy changes before the write, and a failed write is only logged.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val limpio = ConsultorioLogica.nombreParaConversacion(null, nombre)
        if (limpio.isEmpty()) return
        // El estado local cambia sin esperar la respuesta del servidor.
        val actual = _sesion.value
        if (actual != null && actual.uid == uid) _sesion.value = actual.copy(nombre = limpio)
        FirebaseFirestore.getInstance().collection(COLECCION).document(uid)
            .set(mapOf("nombre" to limpio, "actualizado" to FieldValue.serverTimestamp()), SetOptions.merge())
            .addOnFailureListener { Registro.advertencia("paciente.nombre_no_guardado", it) }
    }
}

/** Deriva el estado de acceso a partir del estado de autenticación. */
fun estadoAcceso(authListo: Boolean, conSesion: Boolean): EstadoAcceso = when {
    // A present session wins even before authListo turns true. Without a session, CARGANDO lasts
    // until Auth reports. For example, (false, false) gives CARGANDO, (true, false) gives
    // SIN_SESION and (false, true) gives CON_SESION.
    conSesion -> EstadoAcceso.CON_SESION
    !authListo -> EstadoAcceso.CARGANDO
    else -> EstadoAcceso.SIN_SESION
}
