/*
 * Exercises the modality choice on SpecialistProfileScreen and its favourite heart. pantalla keeps
 * the Doctor in a mutableStateOf and stores it in perfil, so a test can swap the doctor after the
 * first composition. The contact callback records each chosen Modality in contactos, and the login
 * callback records Intents in logins. contactar clicks the contact button and returns the last
 * modality recorded. The favourites test starts with no session, completes a sign-in through
 * PacientesRepository, and then reads the patient's Firestore document to follow the favourites
 * list.
 */
package com.dalverio.app.ui.screens

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2400dp")
class SpecialistProfileScreenTest {
    private val rule = createComposeRule()
    @get:Rule val cadena: RuleChain = conActividadVacia(rule)
    private val contactos = mutableListOf<Modality>()
    private val logins = mutableListOf<Intent>()

    /**
     * The home-visit price stays null unless domicilio is given, and the initial-modality test
     * relies on that. offersClinic defaults to true.
     */
    private fun medico(id: String, clinica: Boolean = true, domicilio: Int? = null) =
        Doctor(id, "Dr $id", "Cardiología", "medicos", "Clínica $id", 0.0, 0, 0.0, 400, domicilio, offersClinic = clinica)

    private fun pantalla(doctor: Doctor, inicial: Modality) {
        val actual = mutableStateOf(doctor)
        rule.setContent {
            SpecialistProfileScreen(actual.value, inicial, {}, { contactos += it }, {}, { logins += it })
        }
        // Setting perfil here lets a test replace the doctor on screen. Until pantalla runs,
        // perfil holds the doctor built for "x".
        perfil = actual
    }
    private var perfil = mutableStateOf(medico("x"))

    private fun contactar(): Modality {
        rule.onNodeWithText("contactar").performClick()
        return contactos.last()
    }

    @Test fun laModalidadElegidaVaAlContacto() {
        // HOTEL is requested and kept because doctor a has a home-visit price of 600. Each later
        // click on a modality chip changes what contactar reports.
        pantalla(medico("a", domicilio = 600), Modality.HOTEL)
        assertEquals(Modality.HOTEL, contactar())
        rule.onNodeWithText("en_consultorio").performScrollTo().performClick()
        assertEquals(Modality.CLINIC, contactar())
        rule.onNodeWithText("a_domicilio").performScrollTo().performClick()
        assertEquals(Modality.HOME, contactar())
    }

    /**
     * Doctor a has no home-visit price, so a requested HOME becomes CLINIC. Doctor b offers no
     * clinic, so HOME is what remains.
     */
    @Test fun laModalidadInicialDependeDeLoQueOfrece() {
        // Sin precio a domicilio una visita no se conserva: consultorio, o domicilio si no hay consultorio.
        pantalla(medico("a"), Modality.HOME)
        assertEquals(Modality.CLINIC, contactar())
        // Replacing the state recomposes the screen with doctor b, and waitForIdle lets that
        // settle before the contact click.
        perfil.value = medico("b", clinica = false)
        rule.waitForIdle()
        assertEquals(Modality.HOME, contactar())
    }

    @Test fun sinSesionElCorazonPideEntrarYLuegoAlterna() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Signing out and clearing persistence before PacientesRepository.start leave no user and
        // no cached patient data.
        FirebaseAuth.getInstance().signOut()
        Tasks.await(FirebaseFirestore.getInstance().clearPersistence())
        PacientesRepository.start(app)
        ShadowLooper.idleMainLooper()
        pantalla(medico("a"), Modality.CLINIC)
        // Without a session the heart click emits a login Intent; exactly one is expected.
        rule.onNodeWithContentDescription("guardar_favoritos").performClick()
        assertEquals(1, logins.size)
        // La cuenta elegida en el selector (stand-in): al entrar se aplica el favorito pedido.
        PacientesRepository.completarEntrada(Intent().putExtra("email", "ana@correo.mx").putExtra("displayName", "Ana"), app)
        ShadowLooper.idleMainLooper()
        val perfil = FirebaseFirestore.getInstance().collection("pacientes").document(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals(listOf("a"), Tasks.await(perfil.get()).get("favoritos"))
        // After saving, the heart's description is guardado_favoritos. Clicking it again removes
        // the id, leaving an empty list, and the description returns to guardar_favoritos.
        rule.onNodeWithContentDescription("guardado_favoritos").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), Tasks.await(perfil.get()).get("favoritos"))
        rule.onNodeWithContentDescription("guardar_favoritos").assertExists()
    }
}
