/*
 * Runs AltaAparicionRepository against Firebase Auth and Firestore under Robolectric with a plain
 * Application. Each test signs in with a Google account built from an intent. The tests check that
 * reading works only with a session and only for the own uid, that drafts are saved with a version
 * check, that sending to review locks editing, and how a business listing and its promotion are
 * stored and read back.
 */
package com.dalverio.app.data

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AltaAparicionRepositoryTest {
    /**
     * Getters fetch the instance on every use, after the per-test reset.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val resolver get() = ApplicationProvider.getApplicationContext<Application>().contentResolver

    @Before
    fun limpiar() {
        // Before each test, local data is cleared and the session ends, so documents and accounts
        // do not carry over between tests.
        db.clearPersistence()
        FirebaseAuth.getInstance().signOut()
    }

    private fun entrar(correo: String): String {
        // Only the email extra is set; the token from that account signs in to Firebase Auth.
        val cuenta = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", correo)).result
        return Tasks.await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(cuenta.idToken, null))).user!!.uid
    }

    /**
     * Every form value is a string, including flags such as "true" and empty coordinates.
     */
    private fun campos(vararg pares: Pair<String, String>) = Bundle().apply { pares.forEach { (clave, valor) -> putString(clave, valor) } }

    /**
     * Returns true when the suspend block throws, so rejected calls can be asserted without
     * exception types.
     */
    private fun falla(bloque: suspend () -> Unit) = runBlocking { runCatching { bloque() }.isFailure }

    @Test
    fun leerSoloParaLaCuentaPropiaConSesion() = runBlocking {
        // The first read has no session; the second is for another uid; only a read of the own uid
        // succeeds, and with no data yet it is a draft.
        assertTrue(falla { AltaAparicionRepository.leer("alguien", TipoAparicion.SALUD) })
        val uid = entrar("medica@ejemplo.mx")
        assertTrue(falla { AltaAparicionRepository.leer("otro", TipoAparicion.SALUD) })
        assertEquals(EstadoAparicion.BORRADOR, AltaAparicionRepository.leer(uid, TipoAparicion.SALUD).estado)
    }

    @Test
    fun guardarControlaLaVersionYEnviarDejaLaFichaEnRevision() = runBlocking {
        val uid = entrar("medica@ejemplo.mx")
        val ficha = db.collection("medicos").document(uid)
        // The test reads before the first save and doesn't use the result.
        AltaAparicionRepository.leer(uid, TipoAparicion.SALUD)
        // Un lugar con placeId y sin coordenadas se guarda igual.
        val datos = campos("nombre" to "Ana", "whatsapp" to "+52 984 123 4567", "pinAjustado" to "true", "lat" to "", "lng" to "")
        AltaAparicionRepository.guardarBorrador(uid, "medica@ejemplo.mx", TipoAparicion.SALUD, datos, emptyList(), resolver)
        assertEquals("borrador", Tasks.await(ficha.get()).getString("estadoPerfil"))
        // The WhatsApp number is stored in a private subdocument as ten digits, without the
        // leading 52.
        assertEquals("9841234567", Tasks.await(ficha.collection("privado").document("datos").get()).getString("whatsapp"))

        // Una versión anterior a la guardada se rechaza.
        val vieja = AltaAparicion(EstadoAparicion.BORRADOR, emptyMap())
        // An AltaAparicion built from scratch carries an older version than the stored draft, so
        // this save must fail.
        assertTrue(falla { AltaAparicionRepository.guardar(uid, TipoAparicion.SALUD, vieja, emptyMap(), emptyList(), emptyMap(), false) })

        // El segundo guardado usa la versión releída tras el primero.
        AltaAparicionRepository.enviarARevision(uid, "medica@ejemplo.mx", TipoAparicion.SALUD, datos, emptyList(), resolver)
        assertEquals("en_revision", Tasks.await(ficha.get()).getString("estadoPerfil"))
        assertEquals(EstadoAparicion.EN_REVISION, AltaAparicionRepository.leer(uid, TipoAparicion.SALUD).estado)
        // En revisión ya no se edita.
        assertTrue(falla { AltaAparicionRepository.guardarBorrador(uid, "", TipoAparicion.SALUD, datos, emptyList(), resolver) })
    }

    @Test
    fun negocioGuardaDomicilioYSuPromocionSinPublicar() = runBlocking {
        val uid = entrar("tienda@ejemplo.mx")
        AltaAparicionRepository.leer(uid, TipoAparicion.NEGOCIO)
        val datos = campos(
            "nombre" to "Tienda", "categoria" to "Tiendas", "domicilio" to "true",
            "tituloPromocion" to "2x1", "enlacePromocion" to "tienda.mx", "vigenciaPromocion" to "2030-01-31",
        )
        // Sending a business to review writes to "negocios" and creates a promotion whose id is
        // the uid prefixed with "alta_".
        AltaAparicionRepository.enviarARevision(uid, "tienda@ejemplo.mx", TipoAparicion.NEGOCIO, datos, emptyList(), resolver)

        val negocio = Tasks.await(db.collection("negocios").document(uid).get())
        assertEquals(true, negocio.getBoolean("domicilioActivo"))
        assertEquals(true, negocio.getBoolean("enviadoARevision"))
        val promo = Tasks.await(db.collection("promociones").document("alta_$uid").get())
        // The promotion is stored unpublished, and its link has gained https.
        assertEquals(listOf(uid, false, "https://tienda.mx"), listOf(promo.getString("negocioUid"), promo.getBoolean("publicado"), promo.getString("enlace")))

        // Devuelta a borrador, la ficha se lee con su promoción.
        db.collection("negocios").document(uid).update(mapOf("enviadoARevision" to false))
        val leida = AltaAparicionRepository.leer(uid, TipoAparicion.NEGOCIO)
        // The promotion's title, its expiry text as entered and its id come back in the read
        // draft.
        assertEquals(listOf<Any?>("2x1", "2030-01-31", "alta_$uid"), listOf(leida.datos["tituloPromocion"], leida.datos["vigenciaPromocion"], leida.promocionId))
    }
}
