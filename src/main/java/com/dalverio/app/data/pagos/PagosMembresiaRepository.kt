package com.dalverio.app.data.pagos

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.dalverio.app.data.Registro

/**
 * Escucha en vivo los pagos de membresía del médico y sus cambios de estado.
 *
 * Usa el SDK de Firebase Firestore.
 */
object PagosMembresiaRepository : FuentePagos {

    private val db get() = FirebaseFirestore.getInstance()

    override fun escucharPagos(
        uid: String,
        recibir: (List<PagoMembresia>?, Boolean) -> Unit,
    ): () -> Unit {
        // A blank uid never attaches a listener. The callback gets null with the error flag set,
        // and the returned unsubscribe does nothing.
        if (uid.isBlank()) {
            recibir(null, true)
            return {}
        }

        val consulta = ConsultaPagos.delMedico(uid)
        val registro = db.collection(consulta.coleccion)
            .whereEqualTo(consulta.campo, consulta.valor)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Registro.advertencia(
                        evento = "pagos.membresia_no_leida",
                        detalle = error.code.name,
                    )
                    // Fallo de lectura: se distingue de "sin pagos" para no fingir historial vacío.
                    recibir(null, true)
                    return@addSnapshotListener
                }
                // Cada documento pasa a un mapa simple; los Timestamp se convierten a java.util.Date.
                val pagos = snapshot?.documents?.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    // Timestamps become Date so desdeMapa only sees plain values. Documents
                    // without data are dropped.
                    val crudo = data.mapValues { (_, valor) ->
                        when (valor) {
                            is Timestamp -> valor.toDate()
                            else -> valor
                        }
                    }
                    PagoMembresia.desdeMapa(doc.id, crudo)
                }.orEmpty()
                // Every snapshot delivers the whole list, sorted again, not a diff.
                recibir(ordenarPagosRecientesPrimero(pagos), false)
            }
        // The caller must invoke this to detach the Firestore listener, or updates keep arriving.
        return { registro.remove() }
    }
}
