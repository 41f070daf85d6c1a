/*
 * Keeps an observable list of published, current promotions fed by one live Firestore listener on
 * the promociones collection. start registers that listener. Each snapshot is converted document
 * by document, filtered with vigente() and sorted before it replaces the promociones flow, while
 * cargando and error report the listener's state. stop removes the listener so a later start can
 * register again, which reintentar relies on. categorias and filtrar read only the list left by
 * the latest snapshot, so they return empty lists before the first one arrives.
 */
package com.dalverio.app.data

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.dalverio.app.model.Promocion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Date

object PromocionesRepository {
    private const val COLECCION = "promociones"

    private val _promociones = MutableStateFlow<List<Promocion>>(emptyList())
    val promociones: StateFlow<List<Promocion>> = _promociones.asStateFlow()

    /**
     * Starts true, so observers see loading even before start is called.
     */
    private val _cargando = MutableStateFlow(true)
    val cargando: StateFlow<Boolean> = _cargando.asStateFlow()

    private val _error = MutableStateFlow(false)
    val error: StateFlow<Boolean> = _error.asStateFlow()

    /**
     * Non-null exactly while a listener is registered; start checks it to avoid a second listener,
     * and stop clears it.
     */
    private var escucha: ListenerRegistration? = null

    fun start(context: Context) {
        if (escucha != null) return
        _cargando.value = true
        _error.value = false

        try {
            // Initializes Firebase only when no app exists yet, so repeated start calls do not
            // initialize it twice.
            if (FirebaseApp.getApps(context.applicationContext).isEmpty()) {
                FirebaseApp.initializeApp(context.applicationContext)
            }

            escucha = FirebaseFirestore.getInstance()
                .collection(COLECCION)
                .whereEqualTo("publicado", true)
                .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, errorEscucha ->
                    if (errorEscucha != null) {
                        // The previous promotion list is left untouched; only the flags change.
                        _error.value = true
                        _cargando.value = false
                        Registro.advertencia("promociones.snapshot", errorEscucha)
                        return@addSnapshotListener
                    }

                    _cargando.value = false
                    // Solo hay error si la caché no trae nada.
                    _error.value = snapshot?.metadata?.isFromCache == true && snapshot?.isEmpty == true

                    // Sorted featured first, then by ascending orden, then by business name
                    // ignoring case; for example, a featured promotion with orden 5 comes before
                    // an unfeatured one with orden 0.
                    _promociones.value = snapshot?.documents.orEmpty()
                        .mapNotNull { documento -> desdeFirestore(documento.id, documento.data) }
                        .filter { it.vigente() }
                        .sortedWith(
                            compareByDescending<Promocion> { it.destacada }
                                .thenBy { it.orden }
                                .thenBy { it.negocio.lowercase() }
                        )
                }
        } catch (error: Throwable) {
            // escucha stays null here, so a later start or reintentar tries again.
            _cargando.value = false
            _error.value = true
            Registro.advertencia("promociones.firebase_no_disponible", error)
        }
    }

    fun stop() {
        escucha?.remove()
        escucha = null
    }

    fun reintentar(context: Context) {
        stop()
        start(context)
    }

    /**
     * distinct is case-sensitive, so "Comida" and "comida" both appear; blank categories are
     * dropped.
     */
    fun categorias(): List<String> = _promociones.value
        .map { it.categoria }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()

    fun filtrar(
        categoria: String? = null,
        busqueda: String? = null
    ): List<Promocion> {
        val consulta = busqueda.orEmpty().trim().lowercase()
        return _promociones.value.filter { promocion ->
            val coincideCategoria = categoria.isNullOrBlank() ||
                promocion.categoria.equals(categoria, ignoreCase = true)
            // Substring match on any of four fields, so the query "centro" matches colonia "Col.
            // Centro".
            val coincideBusqueda = consulta.isEmpty() || listOf(
                promocion.negocio,
                promocion.titulo,
                promocion.categoria,
                promocion.colonia
            ).any { campo -> campo.lowercase().contains(consulta) }
            coincideCategoria && coincideBusqueda
        }
    }

    private fun desdeFirestore(id: String, datos: Map<String, Any>?): Promocion? {
        // Accepts publicado as boolean true or as the string "true", rechecking the query's filter
        // for each document.
        if (datos == null || (datos["publicado"] != true && datos["publicado"] != "true")) {
            return null
        }

        val negocio = texto(datos["negocio"])
        val titulo = texto(datos["titulo"])
        // Documents without a business name or title are dropped from the list.
        if (negocio.isBlank() || titulo.isBlank()) return null

        return Promocion(
            id = id,
            negocio = negocio,
            titulo = titulo,
            descripcion = texto(datos["descripcion"]),
            categoria = texto(datos["categoria"]),
            imagenUrl = texto(datos["imagenUrl"]),
            colonia = texto(datos["colonia"]),
            whatsapp = texto(datos["whatsapp"]),
            enlace = texto(datos["enlace"]),
            vigenciaHasta = aMilisegundos(datos["vigenciaHasta"]),
            destacada = datos["destacada"] == true,
            orden = (datos["orden"] as? Number)?.toInt() ?: 0,
            negocioUid = texto(datos["negocioUid"])
        )
    }

    private fun texto(valor: Any?): String = valor?.toString()?.trim().orEmpty()

    /**
     * Converts a Timestamp, Date or Number to epoch milliseconds; a missing or other-typed value
     * becomes 0.
     */
    private fun aMilisegundos(valor: Any?): Long = when (valor) {
        is Timestamp -> valor.toDate().time
        is Date -> valor.time
        is Number -> valor.toLong()
        else -> 0L
    }
}
