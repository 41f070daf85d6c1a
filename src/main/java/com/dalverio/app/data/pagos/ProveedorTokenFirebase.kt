package com.dalverio.app.data.pagos

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Implementación real: lee el usuario de sesión actual y pide su ID token, forzando el refresco
 * si `forzarRefresco` es `true`.
 */
object ProveedorTokenFirebase : ProveedorToken {
    override suspend fun token(forzarRefresco: Boolean): String? {
        val usuario = FirebaseAuth.getInstance().currentUser ?: return null
        // Una sesión anónima no cuenta como sesión real.
        if (usuario.isAnonymous) return null
        // The isActive checks skip resuming after cancellation. The Firebase task itself keeps
        // running.
        return suspendCancellableCoroutine { cont ->
            usuario.getIdToken(forzarRefresco)
                .addOnSuccessListener { resultado -> if (cont.isActive) cont.resume(resultado.token) }
                .addOnFailureListener { error ->
                    // Falta de red se lanza como IOException; cualquier otro fallo queda como sin sesión.
                    if (cont.isActive) {
                        if (error is FirebaseNetworkException) {
                            // Only network failures escape as an exception, so callers can tell
                            // offline from signed out.
                            cont.resumeWithException(IOException("sin red"))
                        } else {
                            cont.resume(null)
                        }
                    }
                }
        }
    }
}
