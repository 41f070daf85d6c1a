/*
 * Draws a one-page A4 receipt onto a PdfDocument canvas, writes it into a cache subfolder, and
 * then either offers it through the system chooser with a FileProvider URI or copies it into the
 * Downloads collection. generarPdf is the first step of both export paths. guardarOCompartir falls
 * back to compartir before Android 10, and compartir builds the file again. ajustar wraps the
 * values and the note to a pixel width using the same Paint that draws them. Failures are logged
 * by exception class name and come back as AvisoComprobante.ERROR instead of being thrown.
 */
package com.dalverio.app.ui.screens.membresia

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.dalverio.app.R
import com.dalverio.app.data.Registro
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.TextoSuave
import java.io.File
import java.io.FileInputStream

/**
 * Genera el PDF del comprobante y lo comparte por intents estándar o lo guarda en Descargas.
 *
 * El archivo se escribe en el cacheDir de la app (`comprobantes/`); al compartir se cede un
 * `content://` con permiso de lectura por FileProvider. Solo un archivo vive en el caché a la vez.
 */
object ExportarComprobante {

    /**
     * 595×842 points is A4 portrait at 72 points per inch, and it is passed straight to PageInfo
     * as the page size.
     */
    private const val DOC_W = 595 // A4 portrait, puntos
    private const val DOC_H = 842
    private const val MARGEN = 48f

    /** Escribe el PDF en el cacheDir y devuelve el archivo (null si algo falla). */
    fun generarPdf(
        contexto: Context,
        nombre: String,
        titulo: String,
        monto: String,
        sufijo: String,
        filas: List<Pair<String, String>>,
        nota: String,
    ): File? = try {
        val dir = File(contexto.cacheDir, "comprobantes").apply {
            mkdirs()
            // Deletes every file except one named like the requested file, and that file is then
            // overwritten by the outputStream below.
            listFiles()?.forEach { if (it.name != nombre) it.delete() }
        }
        val archivo = File(dir, nombre)

        // If a font resource comes back null, drawing falls back to the platform default or bold
        // typeface.
        val regular = ResourcesCompat.getFont(contexto, R.font.outfit_regular) ?: Typeface.DEFAULT
        val semibold = ResourcesCompat.getFont(contexto, R.font.outfit_semibold) ?: Typeface.DEFAULT_BOLD

        val pdf = PdfDocument()
        val pagina = pdf.startPage(PdfDocument.PageInfo.Builder(DOC_W, DOC_H, 1).create())
        val canvas = pagina.canvas
        val colorTexto = DarkBlueText.toArgb()
        val colorSuave = TextoSuave.toArgb()

        fun pincel(typeface: Typeface, tamaño: Float, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = tamaño
            this.color = color
        }

        // y is the baseline of the next text line, and each block moves it down by fixed point
        // gaps.
        var y = MARGEN + 24f
        canvas.drawText(titulo, MARGEN, y, pincel(semibold, 22f, colorTexto))

        y += 40f
        canvas.drawText(monto, MARGEN, y, pincel(semibold, 34f, colorTexto))
        y += 22f
        canvas.drawText(sufijo, MARGEN, y, pincel(regular, 12f, colorSuave))

        y += 34f
        val pincelEtiqueta = pincel(regular, 13f, colorSuave)
        val pincelValor = pincel(semibold, 13f, colorTexto)
        // Values get the column right of a 150-point label area: 595 − 2·48 − 150 = 349 points
        // wide.
        val anchoValor = DOC_W - 2 * MARGEN - 150f
        for ((etiqueta, valor) in filas) {
            val lineas = ajustar(valor, pincelValor, anchoValor)
            canvas.drawText(etiqueta, MARGEN, y, pincelEtiqueta)
            for (linea in lineas) {
                // Right-aligns each wrapped value line so it ends at x = 547, and the label sits
                // only on the first line's baseline.
                canvas.drawText(linea, (DOC_W - MARGEN) - pincelValor.measureText(linea), y, pincelValor)
                y += 18f
            }
            y += 8f
        }

        y += 16f
        val pincelNota = pincel(regular, 11f, colorSuave)
        for (linea in ajustar(nota, pincelNota, DOC_W - 2 * MARGEN)) {
            canvas.drawText(linea, MARGEN, y, pincelNota)
            y += 15f
        }

        pdf.finishPage(pagina)
        // The inner finally closes the PdfDocument even when writing fails, and the exception
        // still reaches the outer catch, which returns null.
        try {
            archivo.outputStream().use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
        archivo
    } catch (e: Exception) {
        Registro.advertencia("pagos.pdf_no_creado", detalle = e.javaClass.simpleName)
        null
    }

    /** Líneas ajustadas al ancho; palabras más largas que una línea se cortan por letra. */
    fun ajustar(texto: String, pincel: Paint, ancho: Float): List<String> {
        val lineas = mutableListOf<String>()
        var actual = ""
        // Splitting on single spaces and dropping empty pieces collapses repeated spaces, while
        // tabs and newlines stay inside words.
        for (palabra in texto.split(' ').filter { it.isNotEmpty() }) {
            var p = palabra
            // An oversized word is cut into chunks of as many characters as breakText says fit.
            // coerceAtLeast(1) keeps the loop advancing even if one character is wider than ancho.
            // Any pending line is flushed first, so each chunk stands on its own line.
            while (pincel.measureText(p) > ancho) {
                val corte = pincel.breakText(p, true, ancho, null).coerceAtLeast(1)
                if (actual.isNotEmpty()) {
                    lineas += actual
                    actual = ""
                }
                lineas += p.substring(0, corte)
                p = p.substring(corte)
            }
            // Example: if "pago mensual" fits but "pago mensual activo" does not, "pago mensual"
            // is emitted and actual becomes "activo".
            val candidata = if (actual.isEmpty()) p else "$actual $p"
            if (pincel.measureText(candidata) <= ancho) {
                actual = candidata
            } else {
                // This branch only runs with a non-empty actual, because a lone p always fits once
                // the while loop ends.
                lineas += actual
                actual = p
            }
        }
        if (actual.isNotEmpty()) lineas += actual
        // Empty or all-space text yields one empty line, so the caller's loops still advance y
        // once.
        return lineas.ifEmpty { listOf("") }
    }

    /**
     * Hoja de compartir del sistema con el PDF. Devuelve null si se abrió la hoja y
     * [AvisoComprobante.ERROR] si no se pudo generar o compartir.
     */
    fun compartir(
        contexto: Context,
        nombre: String,
        titulo: String,
        monto: String,
        sufijo: String,
        filas: List<Pair<String, String>>,
        nota: String,
    ): AvisoComprobante? {
        val archivoPdf = generarPdf(contexto, nombre, titulo, monto, sufijo, filas, nota)
        if (archivoPdf == null) {
            return AvisoComprobante.ERROR
        }
        return try {
            // The authority must match a FileProvider whose paths cover cacheDir/comprobantes.
            // Otherwise getUriForFile throws, and the catch turns that into ERROR.
            val uri = FileProvider.getUriForFile(
                contexto,
                "${contexto.packageName}.comprobantes",
                archivoPdf,
            )
            val envio = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(
                    Intent.EXTRA_TEXT,
                    ComprobanteMapa.textoPlano(titulo, monto, sufijo, filas, nota),
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
            // Activity.
            contexto.startActivity(Intent.createChooser(envio, titulo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // null means only that the chooser opened, not that anything was actually sent.
            null
        } catch (e: Exception) {
            Registro.advertencia("pagos.pdf_no_compartido", detalle = e.javaClass.simpleName)
            AvisoComprobante.ERROR
        }
    }

    /**
     * Guarda el PDF en Descargas (Android 10 o superior); en versiones anteriores abre la
     * hoja de compartir.
     */
    fun guardarOCompartir(
        contexto: Context,
        nombre: String,
        titulo: String,
        monto: String,
        sufijo: String,
        filas: List<Pair<String, String>>,
        nota: String,
    ): AvisoComprobante? {
        val archivoPdf = generarPdf(contexto, nombre, titulo, monto, sufijo, filas, nota)
            ?: return AvisoComprobante.ERROR
        // RELATIVE_PATH and MediaStore.Downloads need API 29. Below that, compartir regenerates
        // the PDF, replacing the file just written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return compartir(contexto, nombre, titulo, monto, sufijo, filas, nota)
        }
        return try {
            val valores = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, nombre)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = contexto.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores)
                ?: return AvisoComprobante.ERROR
            val salida = contexto.contentResolver.openOutputStream(uri)
                ?: return AvisoComprobante.ERROR
            // Copies the cached bytes into the MediaStore entry, and use closes both streams even
            // if the copy throws.
            salida.use { destino ->
                FileInputStream(archivoPdf).use { it.copyTo(destino) }
            }
            AvisoComprobante.GUARDADO
        } catch (e: Exception) {
            Registro.advertencia("pagos.pdf_no_guardado", detalle = e.javaClass.simpleName)
            AvisoComprobante.ERROR
        }
    }
}
