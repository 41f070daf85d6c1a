package com.dalverio.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

// Convierte una foto data:image (base64) a un bitmap que el cargador de imágenes
// entiende, y deja las URLs normales tal cual. Una foto rota devuelve null.
fun modeloFoto(fotoUrl: String): Any? {
    val url = fotoUrl.trim()
    if (url.isBlank()) return null
    return if (url.startsWith("data:image", ignoreCase = true)) bitmapDesdeDataUrl(url) else url
}

/**
 * The base64 payload is everything after the first comma. Bad base64 throws and gives null.
 * Undecodable bytes also give null from BitmapFactory.
 */
private fun bitmapDesdeDataUrl(dataUrl: String): Bitmap? {
    val coma = dataUrl.indexOf(',')
    if (coma < 0) return null
    return try {
        val bytes = Base64.decode(dataUrl.substring(coma + 1), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: IllegalArgumentException) {
        null
    }
}
