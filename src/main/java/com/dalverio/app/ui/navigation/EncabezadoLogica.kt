package com.dalverio.app.ui.navigation

import androidx.compose.ui.graphics.Color
import com.dalverio.app.ui.theme.horizonte
import com.dalverio.app.ui.theme.tealAccent
import com.dalverio.app.ui.theme.tealPrimary

/** Lógica del encabezado verde: colores del degradado, subtítulos y ancho del título. */
object EncabezadoLogica {

    /* ---------- Colores degradado (tono diagonal) ----------
       horizonte → tealPrimary (0.6) → tealAccent (1.0). */

    val PARADAS = listOf(0.0f to horizonte, 0.6f to tealPrimary, 1.0f to tealAccent)

    /** Iconos claros en la barra de estado en todas las pantallas salvo la de mensaje enviado. */
    fun barraEstadoClara(screen: Screen): Boolean = screen !is Screen.MessageSent

    /** Fracción del ancho de pantalla que puede ocupar el título. */
    const val ANCHO_TEXTO_MAX = 0.68f

    /** Pendiente de la diagonal del degradado (peso de y frente a x). */
    const val PENDIENTE_DEGRADADO = 0.268f

    /** Ancho máximo del título, en dp: ANCHO_TEXTO_MAX del ancho de pantalla menos el margen de
     *  inicio y la reserva izquierda, nunca menos de 120 dp. */
    fun anchoTextoMaxDp(anchoPantallaDp: Int, margenInicioDp: Float, reservaIzquierdaDp: Float): Float =
        (anchoPantallaDp * ANCHO_TEXTO_MAX - margenInicioDp - reservaIzquierdaDp).coerceAtLeast(120f)

    /** Tono del degradado global para el píxel (x, y), con ancho de referencia `ancho`. */
    fun colorDegradado(x: Float, y: Float, ancho: Float): Color {
        // 1.071824 = 1 + PENDIENTE_DEGRADADO²
        val t = ((x / ancho + y / ancho * PENDIENTE_DEGRADADO) / 1.071824f)
            .coerceIn(0f, 1f)
        // Walks PARADAS pair by pair, so the stops must be in ascending order of position, from
        // 0.0 to 1.0.
        for (i in 0 until PARADAS.size - 1) {
            val (ta, ca) = PARADAS[i]
            val (tb, cb) = PARADAS[i + 1]
            if (t <= tb) {
                // Interpolates only within the matched segment. For example, t = 0.8 lies between
                // 0.6 and 1.0, giving k = 0.5, halfway from tealPrimary to tealAccent. Alpha stays
                // at the Color default.
                val k = (t - ta) / (tb - ta)
                return Color(
                    red = ca.red + (cb.red - ca.red) * k,
                    green = ca.green + (cb.green - ca.green) * k,
                    blue = ca.blue + (cb.blue - ca.blue) * k
                )
            }
        }
        // Reached only if t passes the last stop. With t clamped to 1 and a last stop of 1.0, that
        // cannot happen.
        return PARADAS.last().second
    }

    /** Subtítulo de la cabecera del chat de un PACIENTE: solo la especialidad del médico, o nada
     *  si no la hay. */
    fun subtituloChatPaciente(especialidad: String?): String? =
        especialidad?.trim()?.takeIf { it.isNotEmpty() }

    /** Subtítulo de «Mis citas»: la fecha seguida del conteo; sin conteo, solo la fecha. */
    fun subtituloCitas(fecha: String, conteo: String?): String =
        if (conteo.isNullOrBlank()) fecha else "$fecha · $conteo"
}
