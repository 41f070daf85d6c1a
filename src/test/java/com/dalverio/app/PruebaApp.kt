package com.dalverio.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base de las pruebas que corren la app desde MainActivity: vacía los stand-ins, deja que la prueba
 * ponga sus datos como lo haría el servidor y después arranca la Activity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {
    @get:Rule val rule = createEmptyComposeRule()
    protected var escenario: ActivityScenario<MainActivity>? = null
    protected val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    @Before fun vaciar() {
        FirebaseAuth.getInstance().signOut()
        Tasks.await(db.clearPersistence())
        idle()
    }

    @After fun cerrar() {
        escenario?.close()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lo que el selector de cuentas de Google devuelve para [correo]. */
    protected fun cuentaGoogle(correo: String, nombre: String = "Ana") =
        Intent().putExtra("email", correo).putExtra("displayName", nombre)

    /** Entra con Google sin pasar por la pantalla (el stand-in del servicio); devuelve el uid. */
    protected fun entrar(correo: String, nombre: String = "Ana"): String {
        val token = GoogleSignIn.getSignedInAccountFromIntent(cuentaGoogle(correo, nombre)).result.idToken!!
        val uid = Tasks.await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null))).user!!.uid
        idle()
        return uid
    }

    protected fun guardar(ruta: String, datos: Map<String, Any?>) {
        Tasks.await(db.collection(ruta.substringBeforeLast("/")).document(ruta.substringAfterLast("/")).set(datos))
        idle()
    }

    protected fun arrancar(intent: Intent? = null): ActivityScenario<MainActivity> {
        val e = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
        escenario = e
        rule.waitForIdle()
        return e
    }
}
