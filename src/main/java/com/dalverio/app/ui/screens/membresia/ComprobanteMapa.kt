/*
 * Maps a membership payment into receipt data: a display amount, labelled rows and a PDF file
 * name. construir adds rows in a fixed order (doctor, plan, period, payment date, operation) and
 * skips any whose data is blank or null. It formats dates and amounts through MembresiaLogica in
 * the given zone. textoPlano separately flattens already-labelled rows into plain text.
 */
package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.MembresiaLogica
import com.dalverio.app.data.pagos.PagoMembresia

import java.util.Date
import java.util.TimeZone

internal object ComprobanteMapa {

    fun construir(
        pago: PagoMembresia,
        nombreRespaldo: String = "",
        zona: TimeZone = MembresiaLogica.ZONA
    ): ComprobanteUi {
        // The payment's doctor name wins unless it is blank, and the result is trimmed, so a blank
        // fallback leaves no doctor row.
        val medico = pago.doctorNombre.ifBlank { nombreRespaldo }.trim()
        // La fecha de aprobación manda; sin ella se usa la de creación.
        val fecha = pago.aprobadoEn ?: pago.creado

        val filas = buildList {
            if (medico.isNotEmpty()) add(FilaComprobante(EtiquetaComprobante.MEDICO, medico))
            val plan = pago.plan
            if (plan != null) {
                // A resolved plan object is stored as-is; otherwise the raw planId is shown as
                // text, and with neither there is no plan row.
                add(FilaComprobante(EtiquetaComprobante.PLAN, plan = plan))
            } else if (pago.planId.isNotBlank()) {
                add(FilaComprobante(EtiquetaComprobante.PLAN, pago.planId))
            }
            periodoTexto(pago.periodoDesde, pago.periodoHasta, zona)?.let {
                add(FilaComprobante(EtiquetaComprobante.PERIODO, it))
            }
            if (fecha != null) {
                add(FilaComprobante(EtiquetaComprobante.FECHA_PAGO, MembresiaLogica.fechaHora(fecha, zona)))
            }
            if (pago.mpPaymentId.isNotBlank()) {
                add(FilaComprobante(EtiquetaComprobante.OPERACION, pago.mpPaymentId))
            }
        }

        // Nombre de archivo seguro: solo letras, dígitos, '-' y '_', hasta 40.
        val base = pago.mpPaymentId.ifBlank { pago.id }
        // Example: with mpPaymentId "ab/12 cd" this gives "ab12cd" and the file
        // "comprobante-ab12cd.pdf"; if nothing survives, "pago" is used.
        val seguro = base.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(40)
        return ComprobanteUi(
            estado = pago.estado,
            monto = MembresiaLogica.montoTexto(pago.monto),
            filas = filas,
            nombreArchivo = "comprobante-${seguro.ifEmpty { "pago" }}.pdf"
        )
    }

    /** Periodo "desde al hasta"; si ambas fechas terminan igual (mismo año),
     *  la primera va en forma corta. null si falta alguna fecha. */
    fun periodoTexto(desde: Date?, hasta: Date?, zona: TimeZone = MembresiaLogica.ZONA): String? {
        if (desde == null || hasta == null) return null
        val d = MembresiaLogica.fecha(desde, zona)
        val h = MembresiaLogica.fecha(hasta, zona)
        // The last four characters of each formatted date are compared as the year to decide
        // whether the start date takes the short form.
        val izq = if (d.takeLast(4) == h.takeLast(4)) MembresiaLogica.fechaCorta(desde, zona) else d
        return "$izq al $h"
    }

    /** Texto plano del comprobante. */
    fun textoPlano(
        titulo: String, monto: String, sufijoMonto: String,
        filas: List<Pair<String, String>>, nota: String
    ): String = buildString {
        appendLine(titulo)
        appendLine("$monto $sufijoMonto")
        filas.forEach { (e, v) -> appendLine("$e: $v") }
        append(nota)
    }
}
