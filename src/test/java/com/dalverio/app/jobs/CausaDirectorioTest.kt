package com.dalverio.app.jobs

import android.app.Activity
import android.app.Application
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalverio.app.PruebaApp
import com.dalverio.app.ui.components.DatosCausa
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Date

/**
 * La causa (desde el Home y desde el panel), el blog, Todo Playa y el alta de una ficha (trabajos
 * 26–30), desde MainActivity. Las gráficas de la causa se mueven en bucle: con el reloj detenido se
 * pausa el movimiento antes de dejar que Compose se asiente.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CausaDirectorioTest : PruebaApp() {
    /** Proveedor de los archivos que "elige" la usuaria: todo es PNG. */
    class Archivos : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val abiertas get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    private fun nodo(t: String) = hasText(t) or hasContentDescription(t)
    private fun hay(t: String) = rule.onAllNodes(nodo(t)).fetchSemanticsNodes().isNotEmpty()
    private fun esperar(t: String) = rule.waitUntil(15_000) { hay(t) }
    private fun tocar(t: String) {
        esperar(t)
        pulsar(rule.onAllNodes(nodo(t)).onFirst())
        rule.waitForIdle()
    }
    /** Lleva el nodo a la vista si está en una lista que se desplaza, y lo pulsa. */
    private fun pulsar(n: SemanticsNodeInteraction) {
        runCatching { n.performScrollTo() }
        n.performClick()
    }
    private fun escribir(campo: String, valor: String) =
        rule.onNodeWithText(campo).performScrollTo().performTextInput(valor)
    private fun doc(ruta: String) =
        Tasks.await(db.collection(ruta.substringBeforeLast("/")).document(ruta.substringAfterLast("/")).get())

    /** Con el reloj detenido, un toque y un segundo de animación. */
    private fun tocarDetenido(descripcion: String) {
        rule.mainClock.autoAdvance = false
        rule.onAllNodes(hasContentDescription(descripcion)).onFirst().performClick()
        rule.mainClock.advanceTimeBy(1_000)
    }

    /** Abre la causa desde su tarjeta y pausa las gráficas. */
    private fun abrirCausa() {
        esperar("causa_entrada")
        rule.onAllNodes(hasContentDescription("causa_entrada")).onFirst().performScrollTo()
        tocarDetenido("causa_entrada")
        tocarDetenido("causa_pausar_movimiento")
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
    }

    /** 26: gráficas (pausa / reanudar), fuentes, compartir y explorar médicos locales. */
    @Test fun causa_desdeElHome() {
        guardar("medicos/d1", mapOf("publicado" to true, "nombre" to "Dr. Mar", "especialidad" to "Medicina general"))
        entrar("ana@dalverio.test")
        arrancar()
        abrirCausa()
        assertTrue(hay("causa_activar_movimiento"))
        tocarDetenido("causa_activar_movimiento")
        rule.onNodeWithContentDescription("causa_pausar_movimiento").assertExists()
        tocarDetenido("causa_pausar_movimiento")
        rule.mainClock.autoAdvance = true

        tocar("causa_graficas_fuente_inegi")
        assertEquals(Uri.parse(DatosCausa.URL_INEGI), abiertas.nextStartedActivity.data)
        tocar("causa_dato1_fuente")
        assertEquals(Uri.parse(DatosCausa.URL_SALUD), abiertas.nextStartedActivity.data)

        tocar("causa_compartir_boton")
        val elegir = abiertas.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        @Suppress("DEPRECATION") val envio = elegir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertEquals("causa_compartir_mensaje", envio.getStringExtra(Intent.EXTRA_TEXT))
        // Sin app que abra enlaces, tocar una fuente deja la pantalla en pie.
        abiertas.checkActivities(true)
        tocar("causa_graficas_fuente_inegi")
        assertTrue(hay("causa_pantalla"))

        tocar("causa_prueba_propia")
        esperar("Dr. Mar")
        assertTrue(hay("medicos_locales"))
        assertFalse(hay("causa_pantalla"))
    }

    /** 27: la médica abre la causa desde su panel; sin el atajo a médicos, y vuelve al panel. */
    @Test fun causa_desdeElPanelDelMedico() {
        val uid = entrar("dra.sol@dalverio.test", "Dra. Sol")
        guardar("medicos/$uid", mapOf("publicado" to true, "nombre" to "Dra. Sol"))
        arrancar()
        esperar("medico_al_dia")
        abrirCausa()
        assertTrue(hay("causa_compartir_boton"))
        assertFalse(hay("causa_prueba_propia"))
        tocar("volver")
        esperar("medico_al_dia")
        assertFalse(hay("causa_pantalla"))
    }

    /** 28: la nota de la semana desde el Home, y de ahí otra; la abierta no se repite abajo. */
    @Test fun blog_unaNotaYLasSiguientes() {
        entrar("ana@dalverio.test")
        arrancar()
        tocar("blog_calor_titulo")
        esperar("blog_calor_cuerpo")
        assertTrue(hay("blog_dengue_titulo") && hay("blog_lab_titulo"))
        tocar("blog_dengue_titulo")
        esperar("blog_dengue_cuerpo")
        // La nota siguiente abre arriba, con su título a la vista.
        rule.onNode(nodo("blog_dengue_titulo")).assertIsDisplayed()
        assertFalse(hay("blog_calor_cuerpo"))
        assertEquals(1, rule.onAllNodes(hasText("blog_dengue_titulo")).fetchSemanticsNodes().size)
        assertTrue(hay("blog_calor_titulo"))
        tocar("atras")
        esperar("lectura_titulo")
    }

    /** 29: promos de negocios vivos, filtro por categoría, contacto, escribir al negocio, anunciarse. */
    @Test fun todoPlaya_promocionesFiltroContactoYMensaje() {
        guardar("negocios/n1", mapOf("publicado" to true, "nombre" to "Café Sol", "suspendido" to false))
        guardar("negocios/n2", mapOf("publicado" to true, "nombre" to "Tienda Gris", "suspendido" to true))
        fun promo(id: String, negocio: String, titulo: String, categoria: String, vararg extra: Pair<String, Any?>) =
            guardar("promociones/$id", mapOf("publicado" to true, "negocio" to negocio, "titulo" to titulo, "categoria" to categoria) + extra)
        promo("p1", "Café Sol", "Dos por uno", "Comida", "negocioUid" to "n1", "whatsapp" to "+52 984 111 2233")
        promo("p2", "Bar Luna", "Happy hour", "Bar", "enlace" to "https://barluna.test")
        promo("p3", "Tienda Gris", "Liquidación", "Tiendas", "negocioUid" to "n2")
        promo("p4", "Helados Ayer", "Vencida", "Comida", "vigenciaHasta" to Date(System.currentTimeMillis() - 86_400_000L))
        val uid = entrar("ana@dalverio.test")
        arrancar()
        tocar("nav_todo_playa")
        esperar("Dos por uno")
        assertTrue(hay("Happy hour"))
        assertFalse(hay("Liquidación") || hay("Tiendas") || hay("Vencida"))

        tocar("Bar")
        assertFalse(hay("Dos por uno"))
        tocar("Bar")
        esperar("Dos por uno")

        tocar("todo_playa_whatsapp")
        assertEquals(Uri.parse("https://wa.me/529841112233"), abiertas.nextStartedActivity.data)

        // Anunciarse (al pie de la lista): el alta de negocio, y atrás sin cambios vuelve al directorio.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("aparecer_boton"))
        tocar("aparecer_boton")
        esperar("alta_app_productos")
        tocar("atras")
        esperar("Dos por uno")

        // Solo el negocio vivo recibe mensajes: su chat queda creado.
        assertEquals(1, rule.onAllNodes(hasText("todo_playa_escribir")).fetchSemanticsNodes().size)
        tocar("todo_playa_escribir")
        rule.waitUntil(15_000) { doc("conversaciones/${uid}_n1").exists() }
        assertEquals("Café Sol", doc("conversaciones/${uid}_n1").getString("doctorNombre"))
    }

    /** 30: ficha de salud: campos, categoría, foto, horario; borrador, revisión; confirmar al salir. */
    @Test fun alta_fichaDeSaludBorradorYRevision() {
        Robolectric.setupContentProvider(Archivos::class.java, "prueba.alta")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val foto = Uri.parse("content://prueba.alta/foto.png")
        val uid = entrar("luz@dalverio.test", "Luz")
        arrancar().onActivity { shadowOf(it.contentResolver).registerInputStreamSupplier(foto) { ByteArrayInputStream(png) } }
        tocar("aparecer_boton")
        tocar("alta_app_salud")
        esperar("alta_app_nombre")

        // Con cambios sin guardar, atrás pide confirmación; se sigue editando.
        escribir("alta_app_nombre", "Luz Mar")
        tocar("atras")
        tocar("alta_app_seguir_editar")
        assertTrue(hay("alta_app_nombre"))

        // A revisión sin categoría: se rechaza con su aviso.
        tocar("alta_app_enviar")
        esperar("alta_app_categoria_error")
        tocar("alta_app_entendido")

        tocar("alta_app_elegir_opcion")
        tocar("Médicos")
        escribir("alta_app_descripcion", "Consulta general y chequeos para toda la familia")
        escribir("alta_app_consultorio", "Consultorio Sol")
        escribir("alta_app_servicios", "Medicina general")
        escribir("alta_app_whatsapp", "984 123 4567")
        escribir("alta_app_ubicacion", "Calle Quinta Avenida 12")
        escribir("alta_app_referencias", "Frente al parque")

        rule.onAllNodes(hasText("alta_app_elegir_archivo")).onFirst().performScrollTo().performClick()
        escenario!!.onActivity { a ->
            val pedido = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(foto))
        }
        esperar("alta_app_archivo_elegido")

        tocar("alta_app_agregar_horario")
        tocar("horario_dias 0")
        for (hora in listOf(9, 14)) {
            rule.onAllNodes(hasText("alta_app_elegir_hora")).onFirst().performScrollTo().performClick()
            val reloj = ShadowDialog.getLatestDialog() as TimePickerDialog
            reloj.updateTime(hora, 0)
            reloj.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        esperar("14:00")

        tocar("alta_app_guardar")
        esperar("alta_app_guardada")
        tocar("alta_app_entendido")
        val borrador = doc("medicos/$uid")
        assertEquals("borrador", borrador.getString("estadoPerfil"))
        assertTrue(borrador.getString("fotoUrl")!!.startsWith("data:image/jpeg;base64,"))

        tocar("alta_app_enviar")
        esperar("alta_app_enviada")
        tocar("alta_app_entendido")
        val ficha = doc("medicos/$uid")
        assertEquals("en_revision", ficha.getString("estadoPerfil"))
        assertEquals("Médicos", ficha.getString("categoria"))
        assertEquals(listOf(mapOf("dias" to listOf(0L), "desde" to "09:00", "hasta" to "14:00")), ficha.get("horarioBloques"))
        assertEquals("9841234567", doc("medicos/$uid/privado/datos").getString("whatsapp"))

        // Ya guardado, atrás sale sin preguntar; al volver, la ficha está en revisión.
        tocar("atras")
        tocar("alta_app_salud")
        esperar("alta_app_en_revision")
    }
}
