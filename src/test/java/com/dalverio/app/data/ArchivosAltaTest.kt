/*
 * Tests prepararAdjuntoAlta with content URIs served by a test provider. Each URI's MIME type
 * comes from its "tipo" query parameter, and its bytes come from a stream registered on the shadow
 * resolver. The tests show a real PDF sent as a document becoming a data URL, and check that a
 * wrong header, a PDF sent as a photo and an unknown type are all rejected.
 */
package com.dalverio.app.data

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchivosAltaTest {
    /** Proveedor de prueba: da el tipo que lleva la consulta; el contenido se registra aparte. */
    class Proveedor : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type is read from the URI itself, so each test chooses the declared type
         * independently of the bytes.
         */
        override fun getType(uri: Uri) = uri.getQueryParameter("tipo")
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val resolver get() = ApplicationProvider.getApplicationContext<Application>().contentResolver

    @Before
    fun registrar() {
        // The authority must match the one archivo puts in its URIs, or the resolver finds no
        // provider.
        Robolectric.setupContentProvider(Proveedor::class.java, "prueba.adjuntos")
    }

    /**
     * The path is the byte count and the query carries the type; the stream registered for the URI
     * supplies its content.
     */
    private fun archivo(contenido: ByteArray, tipo: String): Uri =
        Uri.parse("content://prueba.adjuntos/${contenido.size}?tipo=$tipo").also { uri ->
            shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(contenido))
        }

    /**
     * True when preparation throws, for any reason.
     */
    private fun rechaza(uri: Uri, esDocumento: Boolean) = runBlocking { runCatching { prepararAdjuntoAlta(resolver, uri, esDocumento) }.isFailure }

    @Test
    fun unPdfComoDocumentoSaleComoDataUrl() = runBlocking {
        val adjunto = prepararAdjuntoAlta(resolver, archivo("%PDF-1.4".toByteArray(), "application/pdf"), esDocumento = true)
        // The expected value is "data:", then the MIME type, then ";base64," and the Base64
        // encoding of the file's bytes.
        assertEquals(AdjuntoAlta("application/pdf", "data:application/pdf;base64,JVBERi0xLjQ="), adjunto)
    }

    @Test
    fun seRechazanPdfSinFirmaPdfComoFotoYTiposDesconocidos() {
        // In turn: bytes without the PDF header under a PDF type, a valid PDF when a photo is
        // expected, and a text/plain type.
        assertTrue(rechaza(archivo("hola".toByteArray(), "application/pdf"), esDocumento = true))
        assertTrue(rechaza(archivo("%PDF-1.4".toByteArray(), "application/pdf"), esDocumento = false))
        assertTrue(rechaza(archivo("%PDF-1.4".toByteArray(), "text/plain"), esDocumento = true))
    }
}
