/*
 * Top-level helpers that turn a Doctor's fields and raw values into display text, and that pass
 * profile links, addresses and coordinates to other apps through ACTION_VIEW intents. The
 * functions share no state and can be called in any order. Each launcher catches a failed start,
 * tries a web link where there is one, and then falls back to a short Toast instead of crashing.
 */
package com.dalverio.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.dalverio.app.R
import com.dalverio.app.model.Doctor
import java.text.NumberFormat
import java.util.Locale

fun iniciales(nombre: String): String {
    // Trimming and splitting on runs of whitespace drops empty pieces, so "ana  maría lópez" gives
    // "AM", "jo" gives "JO", and a blank name gives "MD".
    val partes = nombre.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        partes.size >= 2 -> "${partes[0].first()}${partes[1].first()}".uppercase()
        partes.size == 1 -> partes[0].take(2).uppercase()
        else -> "MD"
    }
}

fun textoCalificacionDoctoralia(doctor: Doctor): String? =
    if (doctor.isDoctoraliaVerified && !(doctor.doctoraliaRating < 1.0)) {
        String.format(Locale.US, "%.1f referencia", doctor.doctoraliaRating)
    } else {
        null
    }

fun muestraDoctoraliaPublico(doctor: Doctor): Boolean =
    doctor.showDoctoraliaPublic &&
        doctor.isDoctoraliaVerified &&
        doctor.doctoraliaUrl.trim().let { url ->
            url.contains("http://") || url.contains("https://") || url.contains(".")
        }

fun etiquetaRedSocial(url: String): String {
    val u = url.trim().lowercase()
    return when {
        // Checks run in order, so a link whose text contains "doctoralia" is labelled Doctoralia
        // even if it also matches a later rule.
        u.contains("doctoralia") -> "Doctoralia"
        u.contains("instagram.com") -> "Instagram"
        u.contains("facebook.com") || u.contains("fb.com") -> "Facebook"
        u.contains("google.") || u.contains("g.page") || u.contains("maps.app.goo") -> "Google"
        else -> "Red social"
    }
}

fun abrirDoctoralia(context: Context, doctor: Doctor) {
    val url = doctor.doctoraliaUrl.trim()
    if (url.isBlank()) return
    val abrir = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(abrir)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.aviso_perfil_no_abre, Toast.LENGTH_SHORT).show()
    }
}

fun precioMXN(valor: Int?): String =
    if (valor == null || valor <= 0) {
        "—"
    } else {
        NumberFormat.getCurrencyInstance(Locale("es", "MX")).apply {
            // With no fraction digits, 1500 is shown as a whole peso amount.
            maximumFractionDigits = 0
        }.format(valor.toLong())
    }

// Une calle y colonia no vacías y añade la ciudad si aún no aparece.
fun armarDireccionVisita(calle: String, colonia: String): String {
    val partes = listOf(calle.trim(), colonia.trim()).filter { it.isNotBlank() }
    if (partes.isEmpty()) return ""
    val base = partes.joinToString(", ")
    // The case-insensitive check stops the city from being added twice, so "Av. 10, Centro"
    // becomes "Av. 10, Centro, Playa del Carmen".
    return if (base.contains("Playa del Carmen", ignoreCase = true)) {
        base
    } else {
        "$base, Playa del Carmen"
    }
}

fun enlaceGoogleMaps(lat: Double, lng: Double): String =
    "https://maps.google.com/?q=$lat,$lng"

fun abrirPuntoEnMapas(context: Context, lat: Double, lng: Double, etiqueta: String = "Punto") {
    // The label is URL-encoded so spaces or parentheses in it don't break the geo query.
    val uri = android.net.Uri.parse("geo:$lat,$lng?q=$lat,$lng(${android.net.Uri.encode(etiqueta)})")
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: Exception) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(enlaceGoogleMaps(lat, lng))))
        } catch (_: Exception) {
            Toast.makeText(context, R.string.aviso_mapa_no_abre, Toast.LENGTH_SHORT).show()
        }
    }
}

fun abrirEnMapas(context: Context, doctor: Doctor) {
    val direccion = doctor.address.trim()
    if (direccion.isBlank()) {
        Toast.makeText(context, R.string.aviso_lugar_sin_direccion, Toast.LENGTH_SHORT).show()
        return
    }
    // With a pin, the map centres on the coordinates labelled with the clinic name; without one,
    // geo:0,0 with q asks the map app to search the address text.
    val uri = if (doctor.hasMapPin) {
        android.net.Uri.parse(
            "geo:${doctor.latitude},${doctor.longitude}?q=${doctor.latitude},${doctor.longitude}(${Uri.encode(doctor.clinicName)})",
        )
    } else {
        android.net.Uri.parse("geo:0,0?q=${Uri.encode(direccion)}")
    }
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: Exception) {
        // The web fallback always searches by address, even when the doctor has a pin.
        val web = android.net.Uri.parse(
            "https://www.google.com/maps/search/?api=1&query=${Uri.encode(direccion)}",
        )
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, web))
        } catch (_: Exception) {
            Toast.makeText(context, R.string.aviso_mapa_no_abre, Toast.LENGTH_SHORT).show()
        }
    }
}
