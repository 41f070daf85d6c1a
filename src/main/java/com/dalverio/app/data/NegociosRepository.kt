/*
 * Keeps a live map from document id to Negocio for the documents in `negocios` whose `publicado`
 * field is true. start sets up Firebase if needed and registers one snapshot listener. Each
 * snapshot rebuilds the whole map, and observers read it through porId. stop removes the listener
 * so a later start can register a new one. Documents with no data or with a blank name are left
 * out of the map.
 */
package com.dalverio.app.data

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.dalverio.app.model.Negocio
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Escucha los negocios publicados de la colección Firestore `negocios`, indexados por id.
 */
object NegociosRepository {
    private const val COLECCION = "negocios"

    private val _porId = MutableStateFlow<Map<String, Negocio>>(emptyMap())
    val porId: StateFlow<Map<String, Negocio>> = _porId.asStateFlow()

    private var escucha: ListenerRegistration? = null

    fun start(context: Context) {
        // A second call while a listener is registered does nothing, so listeners are not stacked.
        if (escucha != null) return
        try {
            if (FirebaseApp.getApps(context.applicationContext).isEmpty()) {
                FirebaseApp.initializeApp(context.applicationContext)
            }
            escucha = FirebaseFirestore.getInstance().collection(COLECCION)
                .whereEqualTo("publicado", true)
                .addSnapshotListener { snap, error ->
                    if (error != null) {
                        Registro.advertencia("negocios.snapshot", error)
                        return@addSnapshotListener
                    }
                    // The map is replaced, not merged, so a document that leaves the query drops
                    // out of it. A null snapshot gives an empty map.
                    _porId.value = snap?.documents.orEmpty()
                        .mapNotNull { desdeFirestore(it.id, it.data) }
                        .associateBy { it.id }
                }
        } catch (t: Throwable) {
            // escucha is assigned only on success, so after this failure a later start tries
            // again.
            Registro.advertencia("negocios.firebase_no_disponible", t)
        }
    }

    fun stop() {
        escucha?.remove()
        escucha = null
    }

    @Suppress("UNCHECKED_CAST")
    private fun desdeFirestore(id: String, data: Map<String, Any?>?): Negocio? {
        if (data == null) return null
        val nombre = data["nombre"]?.toString()?.trim().orEmpty()
        if (nombre.isBlank()) return null
        // A missing or non-map ubicacion, or a non-numeric lat or lng, gives null coordinates
        // instead of failing.
        val ubic = data["ubicacion"] as? Map<String, Any?>
        return Negocio(
            id = id,
            nombre = nombre,
            categoria = data["categoria"]?.toString()?.trim().orEmpty(),
            colonia = data["colonia"]?.toString()?.trim().orEmpty(),
            suspendido = data["suspendido"] == true,
            lat = (ubic?.get("lat") as? Number)?.toDouble(),
            lng = (ubic?.get("lng") as? Number)?.toDouble(),
        )
    }
}
