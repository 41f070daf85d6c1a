package com.dalverio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * El arranque (README): MainActivity sin nadie dentro muestra la pantalla de acceso. Deja lo que
 * se ve en target/arranque.png e imprime los textos de la pantalla.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArranqueTest : PruebaApp() {
    @Test fun arrancaEnLaPantallaDeAcceso() {
        arrancar().onActivity { actividad ->
            val vista = actividad.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            File("target").mkdirs()
            FileOutputStream("target/arranque.png").use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Textos en pantalla:")
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            }
        rule.onNodeWithText("continuar_google").assertExists()
    }
}
