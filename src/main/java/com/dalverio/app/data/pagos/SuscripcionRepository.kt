package com.dalverio.app.data.pagos

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.dalverio.app.data.Registro

/**
 * Acceso real a Firestore: `medicos/{uid}/privado/suscripcion`. El escuchador solo lee.
 */
object SuscripcionRepository : FuenteSuscripcion {
    /**
     * The Boolean flags a failed read: true for a blank uid or a listener error, false for a
     * normal snapshot, whose document may be null when it does not exist.
     */
    override fun escuchar(uid: String, recibir: (SuscripcionDoctor?, Boolean) -> Unit): () -> Unit {
        if (uid.isBlank()) {
            recibir(null, true)
            return {}
        }
        // The returned function removes this listener; the blank-uid path returns a no-op instead.
        val registro = FirebaseFirestore.getInstance()
            .collection("medicos").document(uid)
            .collection("privado").document("suscripcion")
            .addSnapshotListener { snap, error ->
                if (error != null) {
                    // Solo el código (DENIED/NOT_FOUND…), no el mensaje íntegro:
                    // puede contener referencias a la ruta/cuenta (dato personal).
                    Registro.advertencia("pagos.suscripcion_no_leida", null, error.code.name)
                    recibir(null, true)
                } else {
                    val mapa = snap?.data
                        ?.mapValues { (_, v) -> if (v is Timestamp) v.toDate() else v }
                    recibir(mapa?.let(SuscripcionDoctor::desdeMapa), false)
                }
            }
        return { registro.remove() }
    }

}
