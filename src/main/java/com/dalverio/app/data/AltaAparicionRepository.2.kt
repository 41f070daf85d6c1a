package com.dalverio.app.data

import com.google.firebase.Timestamp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun telefonoAlta(valor: String): String {
    val soloDigitos = valor.filter { it in '0'..'9' }
    // A 12-digit number starting with 52 loses that prefix, so "+52 55 1234 5678" becomes
    // "5512345678". Any other input keeps all of its digits.
    return if (soloDigitos.length == 12 && soloDigitos.startsWith("52")) {
        soloDigitos.drop(2)
    } else {
        soloDigitos
    }
}

private fun fechaPromo(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
    isLenient = false
}

internal fun vigenciaPromo(vigencia: String): Timestamp? {
    val fecha = fechaPromo()
    if (vigencia.isBlank()) return null
    // Strict parsing makes an impossible date throw instead of rolling over into the next month.
    val parsed = fecha.parse(vigencia) ?: return null
    // The date is pushed to 23:59:59 in the device time zone, so the promotion lasts through its
    // final day.
    val calendar = Calendar.getInstance().apply {
        time = parsed
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
    }
    return Timestamp(calendar.time)
}

fun normalizarEnlaceAlta(valor: String): String {
    val enlace = valor.trim()
    return if (enlace.isBlank() || enlace.contains("://")) enlace else "https://$enlace"
}
