/*
 * Turns a content URI picked by the user into an AdjuntoAlta that holds a base64 data URI.
 * prepararAdjuntoAlta checks the MIME type and reads the bytes on the IO dispatcher under a size
 * cap. A PDF then has its header checked, and an image goes to reducirImagen, which downsamples
 * it, applies the EXIF rotation and re-encodes it as JPEG until it fits. Rejected input always
 * ends in an exception, never in a null result.
 */
package com.dalverio.app.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val tiposImagen = setOf("image/jpeg", "image/png", "image/webp")
private const val MAX_DOCUMENTO = 600 * 1024
private const val MAX_IMAGEN = 10 * 1024 * 1024

suspend fun prepararAdjuntoAlta(
    resolver: ContentResolver,
    uri: Uri,
    esDocumento: Boolean
): AdjuntoAlta = withContext(Dispatchers.IO) {
    val tipo = resolver.getType(uri)
    val pdf = esDocumento && tipo == "application/pdf"
    // PDFs pass only when esDocumento is true, and a null or unlisted type fails here.
    require(pdf || tipo in tiposImagen)
    val limiteLectura = if (pdf) MAX_DOCUMENTO else MAX_IMAGEN
    val buffer = ByteArrayOutputStream()
    resolver.openInputStream(uri)?.use { entrada ->
        val temporal = ByteArray(8 * 1024)
        while (true) {
            val leidos = entrada.read(temporal)
            if (leidos < 0) break
            // Detenerse al superar el límite evita reservar una copia completa.
            require(buffer.size() + leidos <= limiteLectura)
            buffer.write(temporal, 0, leidos)
        }
    }
    var datos = buffer.toByteArray()
    // A null stream from openInputStream leaves the buffer empty, so that case is rejected here as
    // well.
    require(datos.isNotEmpty())
    if (pdf) {
        require(datos.take(5).toByteArray().contentEquals("%PDF-".toByteArray()))
    } else {
        // An image chosen as a document gets the same cap as a PDF, and any other image must
        // shrink to 430 KB.
        val limite = if (esDocumento) MAX_DOCUMENTO else 430 * 1024
        datos = reducirImagen(datos, limite)
    }
    // Images are always re-encoded as JPEG, so PNG and WebP input is labelled image/jpeg.
    val mime = if (pdf) "application/pdf" else "image/jpeg"
    return@withContext AdjuntoAlta(
        tipo = mime,
        contenido = "data:$mime;base64,${Base64.encodeToString(datos, Base64.NO_WRAP)}"
    )
}

private fun reducirImagen(datos: ByteArray, limite: Int): ByteArray {
    val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, only the size and the MIME type are read, and undecodable data
    // leaves the size non-positive.
    BitmapFactory.decodeByteArray(datos, 0, datos.size, opciones)
    require(opciones.outWidth > 0 && opciones.outHeight > 0)
    val lado = maxOf(opciones.outWidth, opciones.outHeight)
    var muestreo = 1
    // Doubles the sample size until the longest side is at most 1600. A 4000 px side gives 4000,
    // then 2000, then 1000, so inSampleSize is 4.
    while (lado / muestreo > 1600) muestreo *= 2
    val carga = BitmapFactory.Options().apply { inSampleSize = muestreo }
    val original = requireNotNull(BitmapFactory.decodeByteArray(datos, 0, datos.size, carga))
    var mapaBits = original
    val rotacion = if (opciones.outMimeType == "image/jpeg") {
        when (ExifInterface(ByteArrayInputStream(datos)).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )) {
            // Only rotation is applied, and each mirrored orientation gets the angle listed beside
            // it.
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } else {
        0
    }
    if (rotacion != 0) {
        val matriz = Matrix().apply { postRotate(rotacion.toFloat()) }
        mapaBits = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matriz, true)
    }
    try {
        val salida = ByteArrayOutputStream()
        // Descartar intentos fallidos evita acumular copias JPEG en memoria.
        for (calidad in listOf(85, 70, 55, 40)) {
            salida.reset()
            val comprimido = mapaBits.compress(Bitmap.CompressFormat.JPEG, calidad, salida)
            check(comprimido)
            // Qualities are tried from high to low, and if none fits, archivo_grande is thrown.
            if (salida.size() <= limite) return salida.toByteArray()
        }
        throw IllegalStateException("archivo_grande")
    } finally {
        // The rotated bitmap is a separate instance only when rotation ran, so this identity check
        // keeps original from being recycled twice.
        if (mapaBits !== original) mapaBits.recycle()
        original.recycle()
    }
}
