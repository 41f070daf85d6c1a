package com.dalverio.app.data

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.dalverio.app.model.ContenidoCausa
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Cache en memoria + sync con Firestore para la pantalla "Nuestra causa".
 *
 *  Los campos de la pantalla se leen desde `contenidoCausa/causa_principal`
 *  en Firestore.
 *
 *  Si el documento trae un String en un campo, ese campo se reemplaza; si
 *  no existe o no es String, se queda lo que había.
 *
 *  Si Firebase no está disponible, el cache queda con sus defaults.
 */
object CausaRepository {

    private const val TAG = "CausaRepository"
    private const val COLLECTION = "contenidoCausa"
    private const val DOCUMENT = "causa_principal"

    private val _contenidoCausa = MutableStateFlow(ContenidoCausa())
    val contenidoCausa: StateFlow<ContenidoCausa> = _contenidoCausa.asStateFlow()

    /** Inicializa el listener real-time contra Firestore. Sin Firebase
     *  disponible, solo registra una advertencia. */
    fun start(context: Context) {
        try {
            // A null return (no default Firebase options) registers no listener, so the cache
            // keeps its defaults. The listener registration is discarded, and nothing here removes
            // it.
            val app = FirebaseApp.initializeApp(context.applicationContext) ?: return

            // Listener real-time: cada cambio del documento se aplica al cache.
            FirebaseFirestore.getInstance(app).collection(COLLECTION).document(DOCUMENT)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Registro.advertencia("causa.snapshot", error)
                        return@addSnapshotListener
                    }
                    // A missing document gives null data. The cache is left as it is, not reset to
                    // defaults.
                    val data = snapshot?.data ?: return@addSnapshotListener
                    syncFromFirestoreMap(data)
                }
        } catch (e: Throwable) {
            // Any failure during setup, including a missing Firebase dependency at runtime, is
            // only logged. The cache stays usable with its current values.
            Registro.advertencia("causa.firebase_no_disponible", e)
        }
    }

    /** Reemplaza el contenido del cache. */
    fun updateContenido(nuevoContenido: ContenidoCausa) {
        // This replaces every field. Later snapshots still overwrite only the fields present in
        // the document.
        _contenidoCausa.value = nuevoContenido
    }

    /** Aplica un mapa Firestore al cache. Campos no presentes quedan como
     *  están. */
    fun syncFromFirestoreMap(data: Map<String, Any>) {
        // The read and the write are separate steps; an updateContenido call made between them is
        // overwritten by this copy.
        val actual = _contenidoCausa.value
        _contenidoCausa.value = actual.copy(
            screenTitle = str(data, "screenTitle", actual.screenTitle),
            title = str(data, "title", actual.title),
            bannerSubtitle = str(data, "bannerSubtitle", actual.bannerSubtitle),
            subtitle = str(data, "subtitle", actual.subtitle),
            historyTextPart1 = str(data, "historyTextPart1", actual.historyTextPart1),
            historyTextPart2 = str(data, "historyTextPart2", actual.historyTextPart2),
            stat1Value = str(data, "stat1Value", actual.stat1Value),
            stat1Label = str(data, "stat1Label", actual.stat1Label),
            stat1Progress = floatOf(data, "stat1Progress", actual.stat1Progress),
            stat2Value = str(data, "stat2Value", actual.stat2Value),
            stat2Label = str(data, "stat2Label", actual.stat2Label),
            stat2Progress = floatOf(data, "stat2Progress", actual.stat2Progress),
            stat3Value = str(data, "stat3Value", actual.stat3Value),
            stat3Label = str(data, "stat3Label", actual.stat3Label),
            stat3Progress = floatOf(data, "stat3Progress", actual.stat3Progress),
            foundationName = str(data, "foundationName", actual.foundationName),
            foundationMission = str(data, "foundationMission", actual.foundationMission),
            medicalDisclaimer = str(data, "medicalDisclaimer", actual.medicalDisclaimer),
            impactTitle = str(data, "impactTitle", actual.impactTitle),
            impactText = str(data, "impactText", actual.impactText),
            shareButtonLabel = str(data, "shareButtonLabel", actual.shareButtonLabel),
            shareMessage = str(data, "shareMessage", actual.shareMessage),
        )
    }

    /** Lee un String del map solo si el valor es String. Si no, deja el
     *  dato actual. */
    private fun str(map: Map<String, Any>, key: String, fallback: String): String {
        // A non-String value, such as a number, keeps the current text, but an empty String
        // replaces it.
        return (map[key] as? String) ?: fallback
    }

    /** Lee un Float del map aceptando Number o String numérico. Si no,
     *  deja el dato actual. */
    private fun floatOf(map: Map<String, Any>, key: String, fallback: Float): Float {
        // Firestore returns numbers as Long or Double, and both are accepted: 75L becomes 75.0f
        // and "0.5" becomes 0.5f. Values are not clamped, so an out-of-range progress passes
        // through unchanged.
        val raw = map[key]
        return when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull() ?: fallback
            else -> fallback
        }
    }
}
