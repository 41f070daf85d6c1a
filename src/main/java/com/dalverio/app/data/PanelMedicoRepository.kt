package com.dalverio.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.dalverio.app.model.HorarioFormato
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Rol del médico y consultorio de la cuenta actual.
 *
 * La identidad "médica" (rol + consultorioId) se decide con comprobaciones frescas de Firestore:
 * - Rol: invitación ligada al email verificado y documento propio en medicos/{uid}. Ambas
 *   listeners pueden empezar en la caché; se espera una confirmación del servidor, y mientras
 *   tanto la consulta queda pendiente.
 * - Se excluyen la cuenta anónima y la ausencia de sesión.
 *
 * Se ofrece un inicio rápido con un caché local del rol por uid.
 */
object PanelMedicoRepository {
    private const val ESPERA_ROL_MS = 8_000L

    private val _esMedico = MutableStateFlow(false)
    val esMedico: StateFlow<Boolean> = _esMedico.asStateFlow()

    private val _consultorioId = MutableStateFlow<String?>(null)
    val consultorioId: StateFlow<String?> = _consultorioId.asStateFlow()

    private val _consulta = MutableStateFlow(ConsultaRol.PENDIENTE)
    val consulta: StateFlow<ConsultaRol> = _consulta.asStateFlow()

    private val _cacheRol = MutableStateFlow<String?>(null)
    val cacheRol: StateFlow<String?> = _cacheRol.asStateFlow()

    private var prefs: SharedPreferences? = null
    private var accesoIniciado = false
    private val reloj = Handler(Looper.getMainLooper())
    private var escuchaInvitacion: ListenerRegistration? = null
    private var escuchaFicha: ListenerRegistration? = null
    private var tiempoAgotado: Runnable? = null

    /**
     * Escucha el rol del dueño con cada cambio de sesión. Idempotente. Lee el rol desde la
     * invitación (solo con email verificado) y desde la ficha en medicos/{uid}.
     */
    fun iniciarAcceso(contexto: Context) {
        // Only the first call registers the auth listener. Later contexts are ignored.
        if (accesoIniciado) return
        accesoIniciado = true
        prefs = contexto.applicationContext.getSharedPreferences("rol_cuenta", Context.MODE_PRIVATE)
        FirebaseAuth.getInstance().addAuthStateListener { auth ->
            // Limpieza incondicional: una invitación/ficha de esta sesión no debe poder validar
            // la siguiente.
            escuchaInvitacion?.remove()
            escuchaInvitacion = null
            escuchaFicha?.remove()
            escuchaFicha = null
            // This cancels the previous session's pending timeout so it cannot mark this one as
            // failed.
            tiempoAgotado?.let { reloj.removeCallbacks(it) }
            _esMedico.value = false
            _consultorioId.value = null
            _consulta.value = ConsultaRol.PENDIENTE
            val user = auth.currentUser
            // This is the fast start: the role stored for this uid on a previous confirmation, or
            // null.
            _cacheRol.value = user?.uid?.let { prefs?.getString(it, null) }
            // Sin confirmación de las dos listeners la consulta no pasa a lista.
            var invitacionConfirmada = false
            var fichaConfirmada = false

            fun revisar(uid: String) {
                if (!invitacionConfirmada || !fichaConfirmada) return
                // LISTA is set once per session. Later server snapshots still update esMedico and
                // consultorioId, but the cached role in prefs is not rewritten.
                if (_consulta.value == ConsultaRol.LISTA) return
                _consulta.value = ConsultaRol.LISTA
                tiempoAgotado?.let { reloj.removeCallbacks(it) }
                // The cached value comes from consultorioId at the moment both confirmations first
                // coincide.
                val aConservar = RolLogica.valorCache(_consultorioId.value)
                prefs?.edit()?.putString(uid, aConservar)?.apply()
                _cacheRol.value = aConservar
            }
            // With no user or an anonymous user, no listener or timeout is registered, so consulta
            // stays PENDIENTE.
            if (user == null || user.isAnonymous) return@addAuthStateListener
            val uid = user.uid
            val email = user.email?.trim()?.lowercase()
            val estado = EstadoAccesoConsultorio(
                uid = uid,
                correoVerificado = user.isEmailVerified && !user.email.isNullOrBlank(),
            )
            // With no invitation listener, this flag starts true so the ficha's server
            // confirmation alone can make the query LISTA. Otherwise only the timeout could end
            // it.
            invitacionConfirmada = !user.isEmailVerified || email.isNullOrEmpty()
            val tiempo = Runnable {
                // Si las consultas ya terminaron, esto es un no-op.
                if (auth.currentUser?.uid == uid) fallo()
            }
            reloj.postDelayed(tiempo, ESPERA_ROL_MS)
            tiempoAgotado = tiempo

            // Solo se consulta la invitación con la cuenta verificada y con email.
            if (user.isEmailVerified && !email.isNullOrEmpty()) {
                escuchaInvitacion = FirebaseFirestore.getInstance()
                    .collection("invitaciones")
                    .document(email)
                    .addSnapshotListener(MetadataChanges.INCLUDE) { snap, ex ->
                        if (auth.currentUser?.uid != uid) return@addSnapshotListener
                        val docId = if (ex == null && snap != null) snap.getString("doctorId") else null
                        _consultorioId.value = estado.conInvitacion(docId).consultorioId
                        // Con éxito, confirmada = llegó el servidor. Con fallo también vale como
                        // confirmación.
                        if (ex == null) {
                            // A cached snapshot, or one with null metadata, updates consultorioId
                            // but does not confirm. Only a server snapshot confirms. A read error
                            // skips this check and counts as confirmed.
                            if (snap == null || snap.metadata?.isFromCache != false) return@addSnapshotListener
                        }
                        invitacionConfirmada = true
                        revisar(uid)
                    }
            }
            escuchaFicha = FirebaseFirestore.getInstance()
                .collection("medicos").document(uid).addSnapshotListener(
                    MetadataChanges.INCLUDE,
                ) { snap, ex ->
                    if (auth.currentUser?.uid != uid) return@addSnapshotListener
                    _esMedico.value = ex == null && snap != null &&
                        snap.exists() && (snap.getBoolean("publicado") == true || snap.get("pasoAlta") != null)
                    // Both listeners write consultorioId through the same estado. The value shown
                    // is whichever snapshot arrived last.
                    _consultorioId.value = estado.conFicha(_esMedico.value).consultorioId
                    if (ex != null) {
                        // Fallo de lectura (p. ej. denegado): se registra y la consulta falla.
                        Registro.advertencia(
                            evento = "acceso_medico.ficha_no_verificada",
                            detalle = ex.code.name,
                        )
                        fallo()
                        return@addSnapshotListener
                    }
                    // Unlike the invitation, a ficha error never confirms. It marks FALLO instead.
                    if (snap == null || snap.metadata?.isFromCache != false) return@addSnapshotListener
                    fichaConfirmada = true
                    revisar(uid)
                }
        }
    }

    /**
     * Marca el fallo solo si la consulta sigue pendiente: un aviso tardío nunca sobreescribe una
     * respuesta que ya llegó. El timeout no cierra las listeners.
     */
    private fun fallo() {
        if (_consulta.value == ConsultaRol.PENDIENTE) _consulta.value = ConsultaRol.FALLO
    }

    /**
     * Escucha la ficha en vivo para mostrar su estado. Devuelve la baja. El segundo argumento es
     * `true` solo cuando la lectura falló.
     */
    fun escucharFicha(
        consultorioId: String,
        recibir: (FichaResumen?, Boolean) -> Unit,
    ): () -> Unit {
        val registro = FirebaseFirestore.getInstance()
            .collection("medicos")
            .document(consultorioId)
            .addSnapshotListener { snap, ex ->
                if (ex != null) {
                    Registro.advertencia("panel_medico.ficha_no_disponible", detalle = ex.code.name)
                    recibir(null, true)
                    return@addSnapshotListener
                }
                // A missing document reports (null, false), which is distinct from a read failure
                // (null, true).
                if (snap == null || !snap.exists()) {
                    recibir(null, false)
                    return@addSnapshotListener
                }
                recibir(
                    FichaResumen(
                        nombre = snap.getString("nombre").orEmpty(),
                        especialidad = snap.getString("especialidad").orEmpty(),
                        publicado = snap.getBoolean("publicado") == true,
                        pausado = snap.getBoolean("pausadoPorMedico") == true,
                        estadoPerfil = snap.getString("estadoPerfil").orEmpty(),
                        pausaHasta = snap.getTimestamp("pausaHasta")?.toDate()?.time,
                        horario = HorarioFormato.desdeFirestore(snap.get("horarioBloques")),
                    ),
                    false,
                )
            }
        // The caller must invoke this to stop the live listener.
        return { registro.remove() }
    }
}
