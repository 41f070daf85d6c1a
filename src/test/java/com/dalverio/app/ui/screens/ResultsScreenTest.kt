/*
 * Renders ResultsScreen under Robolectric against a local Firestore seeded with four published
 * medicos documents, then checks which doctor cards appear and in what order. The @Before clears
 * persistence, writes the documents, calls MedicosRepository.reintentar and idles the main looper,
 * so the repository holds the data before setContent runs. The card callbacks append doctor ids to
 * abiertos and contactados. conActividadVacia wraps the compose rule so its empty host activity is
 * registered before the rule starts.
 */
package com.dalverio.app.ui.screens

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalverio.app.data.MedicosRepository
import com.dalverio.app.model.Doctor
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The tall h2400dp qualifier leaves room for every seeded card at once. orden depends on this,
 * because it only finds nodes that are composed and compares their top bounds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2400dp")
class ResultsScreenTest {
    private val rule = createComposeRule()
    @get:Rule val cadena: RuleChain = conActividadVacia(rule)
    private val abiertos = mutableListOf<String>()
    private val contactados = mutableListOf<String>()

    @Before fun directorio() {
        val db = FirebaseFirestore.getInstance()
        db.clearPersistence()
        // The base map is joined with extra using +, so a key in extra overrides the base value.
        // This is how Dina gets categoria "laboratorios" instead of "medicos".
        fun medico(id: String, nombre: String, vararg extra: Pair<String, Any?>) =
            db.collection("medicos").document(id).set(mapOf("publicado" to true, "nombre" to nombre, "categoria" to "medicos") + extra)
        medico("a", "Ana", "precioConsultorio" to 900L, "domicilioActivo" to true, "precioDomicilio" to 500L, "especialidad" to "Cardiología")
        medico("b", "Beto", "precioConsultorio" to 0L, "especialidad" to "Pediatría", "atiendeUrgencias" to true)
        medico("c", "Caro", "precioConsultorio" to 300L, "especialidad" to "Dermatología")
        medico("d", "Dina", "categoria" to "laboratorios", "precioConsultorio" to 100L)
        // reintentar reloads the directory after the writes, and idleMainLooper runs the queued
        // main-thread work so the loaded list is in place before any test composes.
        MedicosRepository.reintentar(ApplicationProvider.getApplicationContext())
        ShadowLooper.idleMainLooper()
    }

    private fun pantalla(categoria: String?, urgencias: Boolean = false) = rule.setContent {
        ResultsScreen(
            title = "t", categoriaId = categoria, isEmergencyOnly = urgencias, onBack = {},
            onDoctorClick = { d: Doctor -> abiertos += d.id }, onContactClick = { d: Doctor -> contactados += d.id },
        )
    }

    /** Nombres de las tarjetas mostradas, de arriba abajo. */
    private fun orden() = listOf("Ana", "Beto", "Caro", "Dina").mapNotNull { n ->
        rule.onAllNodesWithText(n, useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.let { n to it.boundsInRoot.top }
    }.sortedBy { it.second }.map { it.first }

    /**
     * Only Dina is in laboratorios, so filtering by categoriaId leaves a single card, and no
     * filtro_domicilio_hotel text is shown for this category.
     */
    @Test fun categoriaDeConsultaSinFiltrosDePrecio() {
        pantalla("laboratorios")
        assertEquals(listOf("Dina"), orden())
        rule.onAllNodesWithText("filtro_domicilio_hotel").assertCountEquals(0)
    }
}
