package com.dalverio.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.ui.theme.GrayText
import com.dalverio.app.ui.theme.PinkRibbon
import com.dalverio.app.ui.theme.PinkRibbonBorder
import com.dalverio.app.ui.theme.PinkRibbonDark

/**
 * Lazo rosa de cáncer de mama, dibujado desde el recurso `causa_lazo_material`.
 *
 * El parámetro [color] se ignora porque el recurso trae color propio.
 */
@Composable
fun LazoMama(
    modifier: Modifier = Modifier,
    @Suppress("UNUSED_PARAMETER") color: Color = PinkRibbon,
) {
    // El tamaño lo fija el modifier del call-site.
    Image(
        painter = painterResource(R.drawable.causa_lazo_material),
        contentDescription = stringResource(R.string.causa_kicker),
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

/**
 * Hilera decorativa de 8 puntos: el primero en [color], el resto en [borderColor].
 */
@Composable
fun FilaOchoPuntos(
    modifier: Modifier = Modifier,
    color: Color = PinkRibbon,
    borderColor: Color = PinkRibbonBorder,
) {
    Canvas(modifier = modifier.height(10.dp)) {
        val total = 8
        val r = size.height * 0.42f
        // Eight diameters are subtracted and the rest is split over 7 gaps. For example, height 10
        // and width 200 give r = 4.2 and spacing ≈ 18.97. coerceAtLeast keeps the divisor at 1 or
        // more.
        val spacing = (size.width - r * 2 * total) / (total - 1).coerceAtLeast(1)
        for (i in 0 until total) {
            // The first center is at r, so the last lands at width - r and both end dots touch the
            // edges.
            val cx = r + i * (r * 2 + spacing)
            drawCircle(
                color = if (i == 0) color else borderColor,
                radius = r,
                center = Offset(cx, size.height / 2f),
            )
        }
    }
}

/**
 * Gráfica de 8 siluetas (1 en cada 8). La fila se va encendiendo de izquierda
 * a derecha y la primera queda rellena en [color], convirtiendo la cifra 1/8
 * en una imagen en vez de un número suelto.
 *
 * Animación: una sola pasada de 1.1 s con FastOutSlowIn. Un solo
 * `LaunchedEffect` anima un `Animatable` 0→1 y cada silueta deriva su
 * progreso del mismo valor.
 */
@Composable
fun GraficaOchoMujeres(
    modifier: Modifier = Modifier,
    color: Color = PinkRibbon,
    textColor: Color = GrayText,
) {
    // remember keeps the progress across recompositions, and the Unit key runs the pass once per
    // entry into composition.
    val progreso = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progreso.animateTo(1f, tween(1100, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier.fillMaxWidth().height(92.dp)) {
        val total = 8f
        val cellW = size.width / total
        // Feet sit at 96% and the tallest body is 88%, so the top of the head stays at 8% of the
        // canvas height.
        val footY = size.height * 0.96f
        val bodyH = size.height * 0.88f
        val p = progreso.value
        for (i in 0 until total.toInt()) {
            // Each silhouette owns one eighth of the timeline. For example, p = 0.3 and i = 2 give
            // (0.3 - 0.25) * 8 = 0.4. Figures whose slice has not started are skipped.
            val pct = ((p - i / total) * total).coerceIn(0f, 1f)
            if (pct <= 0f) continue
            val cx = cellW / 2f + i * cellW
            // Height grows from 72% to 100% of bodyH as pct goes 0 to 1, so pct = 0.4 gives 0.832
            // * bodyH.
            val h = bodyH * (0.72f + 0.28f * pct)
            dibujaSilueta(
                cx = cx,
                baseY = footY,
                alto = h,
                color = when {
                    // Only the first figure uses the full color. The rest fade in from alpha 0.28
                    // to 0.50.
                    i == 0 -> color
                    else -> textColor.copy(alpha = 0.28f + 0.22f * pct)
                },
                relleno = i == 0,
            )
        }
    }
}

/**
 * Barra de cifra: rellena de izquierda a derecha hasta [fraction] con
 * [fillColor] sobre un track [trackColor].
 *
 * El crecimiento anima en [LaunchedEffect] con clave [fraction]: snap a 0, luego
 * tween con FastOutSlowIn durante 1.4 s tras 280 ms de espera. Se pintan dos
 * rectángulos redondeados: la base [trackColor] a todo lo ancho y encima el
 * [fillColor] hasta `fraction*width`.
 */
@Composable
fun BarraCifra(
    fraction: Float,
    fillColor: Color,
    trackColor: Color,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(18.dp),
) {
    val target = fraction.coerceIn(0f, 1f)
    val grow = remember { Animatable(0f) }
    // Keyed on the clamped value, so a new fraction replays from empty after the 280 ms delay.
    // Without snapTo it would tween from the old value instead.
    LaunchedEffect(target) {
        grow.snapTo(0f)
        grow.animateTo(target, tween(1400, delayMillis = 280, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier) {
        // A radius of half the height gives pill-shaped ends on both the track and the fill.
        val r = CornerRadius(size.height / 2f, size.height / 2f)
        drawRoundRect(color = trackColor, cornerRadius = r)
        val w = size.width * grow.value
        // At zero progress nothing is drawn over the track.
        if (w > 0f) drawRoundRect(color = fillColor, size = Size(w, size.height), cornerRadius = r)
    }
}

/**
 * Trazo programático del lazo rosa: un bucle superior, dos colas que caen y
 * una sombra más oscura debajo del color principal.
 */
private fun DrawScope.dibujaLazo(color: Color) {
    val cx = size.width * 0.5f
    val w = size.width
    val h = size.height
    // The stroke is 16% of the shorter side, clamped to 4..16 px.
    val grosor = (minOf(w, h) * 0.16f).coerceIn(4f, 16f)
    val strokeStyle = Stroke(width = grosor, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // --- Bucle superior (abierto, de la base izquierda a la base derecha) ---
    val bucle = Path().apply {
        moveTo(cx - w * 0.07f, h * 0.50f)                          // base izquierda
        // Mitad izquierda, hasta la punta superior central
        cubicTo(
            cx - w * 0.40f, h * 0.36f,
            cx - w * 0.34f, h * 0.06f,
            cx,             h * 0.13f,
        )
        // Mitad derecha, de vuelta a la base derecha
        cubicTo(
            cx + w * 0.34f, h * 0.06f,
            cx + w * 0.40f, h * 0.36f,
            cx + w * 0.07f, h * 0.50f,
        )
    }

    // --- Colas ---
    val tailLeft = Path().apply {
        // Tails start at ±0.06w, just inside the loop's base at ±0.07w, so they emerge from under
        // it.
        moveTo(cx - w * 0.06f, h * 0.49f)
        cubicTo(cx - w * 0.01f, h * 0.64f, cx - w * 0.20f, h * 0.78f, cx - w * 0.30f, h * 0.90f)
    }
    val tailRight = Path().apply {
        moveTo(cx + w * 0.06f, h * 0.49f)
        cubicTo(cx + w * 0.01f, h * 0.64f, cx + w * 0.20f, h * 0.78f, cx + w * 0.30f, h * 0.90f)
    }

    // --- Sombras más oscuras siguiendo cada forma ---
    drawPath(bucle,     color = PinkRibbonDark.copy(alpha = 0.35f), style = strokeStyle)
    drawPath(tailLeft,  color = PinkRibbonDark.copy(alpha = 0.35f), style = strokeStyle)
    drawPath(tailRight, color = PinkRibbonDark.copy(alpha = 0.35f), style = strokeStyle)

    // --- Color principal encima ---
    drawPath(bucle,     color = color, style = strokeStyle)
    drawPath(tailLeft,  color = color, style = strokeStyle)
    drawPath(tailRight, color = color, style = strokeStyle)
}

/**
 * Una silueta femenina: cabeza redonda + tronco que se abre hasta el piso.
 * Centrada en [cx] con los pies en [baseY]; la silueta mide [alto] pixeles.
 * [relleno] pinta el cuerpo sólido; de lo contrario solo el contorno.
 */
private fun DrawScope.dibujaSilueta(
    cx: Float,
    baseY: Float,
    alto: Float,
    color: Color,
    relleno: Boolean,
) {
    val cabezaR = alto * 0.13f
    // Puts the top of the head exactly alto above baseY.
    val cabezaCy = baseY - alto + cabezaR
    // Slightly inside the head's bottom edge, so the body joins it without a gap.
    val cuello = cabezaCy + cabezaR * 0.95f

    val cuerpo = Path().apply {
        moveTo(cx, cuello)
        // Hombros suaves que se abren hacia la cintura
        quadraticBezierTo(
            cx + alto * 0.16f, baseY - alto * 0.62f,
            cx + alto * 0.20f, baseY - alto * 0.28f,
        )
        lineTo(cx + alto * 0.24f, baseY)            // base derecha
        lineTo(cx - alto * 0.24f, baseY)            // base izquierda
        lineTo(cx - alto * 0.20f, baseY - alto * 0.28f)
        quadraticBezierTo(
            cx - alto * 0.16f, baseY - alto * 0.62f,
            cx, cuello,
        )
        // The path must be closed for the filled variant.
        close()
    }

    drawCircle(color = color, radius = cabezaR, center = Offset(cx, cabezaCy))
    if (relleno) {
        drawPath(cuerpo, color)
    } else {
        // The outline width is fixed in pixels and does not scale with alto.
        drawPath(cuerpo, color = color, style = Stroke(width = 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
