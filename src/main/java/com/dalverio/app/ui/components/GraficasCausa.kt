/*
 * Builds a dark card with two drawn charts: paired 3D bars for a rate in two years, and a tilted
 * ring filled to 90 %, each followed by a tappable source link. GraficasCausa lays out the text
 * and passes one motion flag to BarrasMortalidad and AnilloDeteccion. Each chart calls
 * recordarMovimientoGraficaCausa separately, so each gets its own motion object. From it,
 * seguimiento is chained into the Canvas modifier, entrada scales bar height or ring sweep, and
 * fase moves a highlight. FuenteGrafica opens the link and logs rather than crashes when no app
 * can handle it.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.Registro
import com.dalverio.app.ui.theme.causaBordeOscuro
import com.dalverio.app.ui.theme.causaGraficaRosa
import com.dalverio.app.ui.theme.causaGraficaRosaSombra
import com.dalverio.app.ui.theme.causaGraficaTealSombra
import com.dalverio.app.ui.theme.causaMenta
import com.dalverio.app.ui.theme.causaProfundo
import com.dalverio.app.ui.theme.causaRosa
import com.dalverio.app.ui.theme.causaTextoClaro
import com.dalverio.app.ui.theme.causaTinta
import com.dalverio.app.ui.theme.causaVidrio
import com.dalverio.app.ui.theme.textoSobreOscuro

@Composable
fun GraficasCausa(movimientoActivo: Boolean = true) {
    // The gradient and the 20dp corners are applied before the inner padding, so the background
    // fills the whole card and the padding only insets the content.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(brush = Brush.verticalGradient(listOf(causaTinta, causaProfundo)), shape = RoundedCornerShape(20.dp))
                .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = stringResource(id = R.string.causa_graficas_kicker), color = causaMenta, fontSize = 10.sp, letterSpacing = 1.4.sp)
        Text(
            text = stringResource(id = R.string.causa_graficas_titulo),
            color = textoSobreOscuro,
            fontSize = 21.sp,
            lineHeight = 27.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 7.dp, bottom = 18.dp),
        )

        // The headline figures come from string resources, not from the drawn data, so the bar
        // values below must be kept consistent with them by hand.
        Text(
            text = stringResource(id = R.string.causa_graficas_muertes),
            color = causaRosa,
            fontSize = 34.sp,
            lineHeight = 40.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(id = R.string.causa_graficas_muertes_contexto),
            color = causaTextoClaro,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )

        Text(
            text = stringResource(id = R.string.causa_graficas_tasa),
            color = textoSobreOscuro,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(top = 18.dp),
        )
        // The caption above and the unit line below sit outside the chart's cleared semantics and
        // are read on their own.
        BarrasMortalidad(animar = movimientoActivo)
        Text(
            text = stringResource(id = R.string.causa_graficas_unidad),
            color = causaTextoClaro,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        // The source label comes from a resource id while the link is a literal, so changing one
        // does not update the other.
        FuenteGrafica(
            etiqueta = R.string.causa_graficas_fuente_inegi,
            url = "https://www.inegi.org.mx/contenidos/saladeprensa/aproposito/2025/EAP_CancerMama_25.pdf",
        )

        // The divider separates the mortality block from the detection block; its bottom padding
        // stands in for a spacer before the next heading.
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp, bottom = 18.dp), color = causaBordeOscuro)

        Text(
            text = stringResource(id = R.string.causa_graficas_deteccion),
            color = textoSobreOscuro,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            fontWeight = FontWeight.SemiBold,
        )
        AnilloDeteccion(animar = movimientoActivo)
        Text(
            text = stringResource(id = R.string.causa_graficas_porcentaje),
            color = causaRosa,
            fontSize = 34.sp,
            lineHeight = 40.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(id = R.string.causa_graficas_cura_contexto),
            color = causaTextoClaro,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        FuenteGrafica(
            etiqueta = R.string.causa_graficas_fuente_salud,
            url = "https://www.gob.mx/salud/prensa/198-detectar-el-cancer-de-mama-a-tiempo-eleva-las-posibilidades-de-cura-en-mas-del-90",
        )
    }
}

@Composable
private fun BarrasMortalidad(animar: Boolean) {
    val movimiento = recordarMovimientoGraficaCausa(animar)
    val descripcion = stringResource(id = R.string.causa_graficas_barras_desc)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 10.dp)
                .clearAndSetSemantics { contentDescription = descripcion },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 24dp start padding matches the axis column width, so SpaceAround centres the value
        // labels over the Canvas area rather than the whole row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top,
        ) {
            Text(text = stringResource(id = R.string.causa_tasa_2015), color = causaMenta, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(text = stringResource(id = R.string.causa_tasa_2024), color = causaRosa, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

        Row(
            modifier = Modifier.fillMaxWidth().height(112.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // SpaceBetween pins the 20 label to the top and the 0 label to the bottom, roughly
            // matching the grid lines drawn at full, half and zero height.
            Column(
                modifier = Modifier.fillMaxHeight().width(24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                listOf(R.string.causa_eje_20, R.string.causa_eje_10, R.string.causa_eje_0).forEach { eje ->
                    Text(text = stringResource(id = eje), color = causaTextoClaro, fontSize = 10.sp)
                }
            }
            // weight(1f) gives the Canvas the row width left after the 24dp axis column.
            Canvas(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .then(movimiento.seguimiento)
                        .clearAndSetSemantics { },
            ) {
                // 12dp of headroom keeps the 8dp cap inside the Canvas. At 112dp high the bars get
                // 100dp, and a bar at 20 tops out at y=12dp with its cap reaching 4dp.
                val alturaBarras = size.height - 12.dp.toPx()
                val baseY = size.height
                val profundidad = 8.dp.toPx()
                val anchoBarra = size.width * 0.19f
                // The grid lines fall at 0 %, 50 % and 100 % of the bar height; with 112dp that is
                // y = 112, 62 and 12 dp.
                listOf(0f, 0.5f, 1f).forEach { escala ->
                    val y = baseY - (escala * alturaBarras)
                    drawLine(
                        color = causaBordeOscuro,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1.dp.toPx(),
                    )
                }

                // Index 0 is the first year in teal at 25 % of the width, and index 1 the second
                // in pink at 75 %. Heights are value/20 of alturaBarras, so 15.7 gives 78.5dp and
                // 18.7 gives 93.5dp out of 100dp.
                listOf(15.7f, 18.7f).forEachIndexed { indice, valor ->
                    val centro = size.width * if (indice == 0) 0.25f else 0.75f
                    val izquierda = centro - anchoBarra / 2
                    val alturaFinal = (valor / 20f) * alturaBarras
                    // entrada.value multiplies the final height: at 0 the bar is flat on the base,
                    // and at 1 it reaches the full height.
                    val top = baseY - (alturaFinal * movimiento.entrada.value)
                    val frenteInicio = if (indice == 0) causaVidrio else causaGraficaRosa
                    val frenteFin = if (indice == 0) causaMenta else causaRosa
                    val luz = if (indice == 0) causaMenta else causaRosa
                    val lateral = if (indice == 0) causaGraficaTealSombra else causaGraficaRosaSombra

                    // The gradient runs inicio→fin→inicio across the width, so the centre of the
                    // front face is its brightest or darkest part.
                    drawRect(
                        brush = Brush.horizontalGradient(listOf(frenteInicio, frenteFin, frenteInicio)),
                        topLeft = Offset(izquierda, top),
                        size = Size(anchoBarra, baseY - top),
                    )

                    // The cap is a parallelogram shifted profundidad up and right from the front
                    // top edge, which reads as the bar's lid in perspective.
                    val tapa = Path().apply {
                        moveTo(izquierda, top)
                        lineTo(izquierda + profundidad, top - profundidad)
                        lineTo(izquierda + anchoBarra + profundidad, top - profundidad)
                        lineTo(izquierda + anchoBarra, top)
                        close()
                    }
                    drawPath(path = tapa, brush = Brush.verticalGradient(listOf(luz, frenteInicio)))

                    // The right side joins the front's right edge to the same shifted edge down to
                    // the base, giving the bar depth. It is drawn after the cap, so it lies over
                    // the cap's corner.
                    val costadoDerecho = Path().apply {
                        moveTo(izquierda + anchoBarra, top)
                        lineTo(izquierda + anchoBarra + profundidad, top - profundidad)
                        lineTo(izquierda + anchoBarra + profundidad, baseY - profundidad)
                        lineTo(izquierda + anchoBarra, baseY)
                        close()
                    }
                    drawPath(path = costadoDerecho, color = lateral)

                    // fase.value moves a faint vertical line across the front. At 0.5 it sits in
                    // the middle of the bar, and values outside 0–1 would leave the bar.
                    val brilloX = izquierda + (movimiento.fase.value * anchoBarra)
                    drawLine(
                        color = luz.copy(alpha = 0.22f),
                        start = Offset(brilloX, top),
                        end = Offset(brilloX, baseY),
                        strokeWidth = 2.dp.toPx(),
                    )
                    // A fixed bright line on the left edge outlines the front face whatever the
                    // phase.
                    drawLine(
                        color = luz.copy(alpha = 0.80f),
                        start = Offset(izquierda, top),
                        end = Offset(izquierda, baseY),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 7.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top,
        ) {
            Text(text = stringResource(id = R.string.causa_ano_2015), color = causaTextoClaro, fontSize = 12.sp)
            Text(text = stringResource(id = R.string.causa_ano_2024), color = causaTextoClaro, fontSize = 12.sp)
        }
    }
}

@Composable
private fun AnilloDeteccion(animar: Boolean) {
    val movimiento = recordarMovimientoGraficaCausa(animar)
    Canvas(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(144.dp)
                .then(movimiento.seguimiento)
                .clearAndSetSemantics { },
    ) {
        // 324° equivale al 90 % del círculo
        val barrido = movimiento.entrada.value * 324f
        // The diameter is 78 % of the width but capped at 232dp. On a 300dp wide Canvas 234dp is
        // capped to 232dp, giving a height of 102.08dp.
        val maximoDiametro = minOf(size.width * 0.78f, 232.dp.toPx())
        // Drawing the oval at 0.44 of its width makes the circle look tilted back. Angles then
        // follow the ellipse and no longer match true degrees on screen.
        val altura = maximoDiametro * 0.44f
        val left = (size.width - maximoDiametro) / 2f
        // With 144dp of height and a 102.08dp ring this gives about 14.96dp. The 6dp lift leaves
        // room below for the 12dp stack of layers.
        val top = (size.height - altura) / 2f - 6.dp.toPx()
        val grosor = 19.dp.toPx()
        val arco = Size(maximoDiametro, altura)

        // A wider, semi-transparent oval pushed down by 35 % of the ring height acts as a floor
        // shadow and is drawn first, so everything else covers it.
        drawOval(
            color = causaTinta.copy(alpha = 0.65f),
            topLeft = Offset(left - 10.dp.toPx(), top + (altura * 0.35f)),
            size = Size(maximoDiametro + 20.dp.toPx(), altura + 20.dp.toPx()),
        )
        // Counting down draws the lowest layer first and layer 0 last, so the top face ends up in
        // front. Each step is 1dp lower, so the thickness is 12dp.
        for (profundidad in 12 downTo 0) {
            drawOval(
                color = causaBordeOscuro,
                topLeft = Offset(left, top + profundidad.dp.toPx()),
                size = arco,
                style = Stroke(width = grosor),
            )
            // Every layer draws the full grey track plus the filled arc. Only the top layer uses
            // the sweep gradient centred on the ring, while lower layers use a darker vertical
            // gradient as the side wall.
            drawArc(
                brush =
                    if (profundidad == 0) {
                        Brush.sweepGradient(
                            colors = listOf(causaRosa, causaGraficaRosa, causaRosa, causaGraficaRosa),
                            center = Offset(size.width / 2, top + altura / 2),
                        )
                    } else {
                        Brush.verticalGradient(listOf(causaGraficaRosaSombra, causaGraficaRosa))
                    },
                startAngle = -90f,
                sweepAngle = barrido,
                useCenter = false,
                topLeft = Offset(left, top + profundidad.dp.toPx()),
                size = arco,
                style = Stroke(width = grosor),
            )
        }
        // A thin arc 3dp above the top layer traces the upper edge of the filled part as a
        // highlight.
        drawArc(
            color = causaRosa.copy(alpha = 0.80f),
            startAngle = -90f,
            sweepAngle = barrido,
            useCenter = false,
            topLeft = Offset(left, top - 3.dp.toPx()),
            size = arco,
            style = Stroke(width = 1.dp.toPx()),
        )

        // The glint's alpha follows sin(π·fase): 0 at fase 0 and 1, and peaks at 0.22 at fase 0.5,
        // so it fades in and out instead of popping.
        val destello = (0.22f * kotlin.math.sin(Math.PI * movimiento.fase.value).toFloat())
        drawArc(
            color = causaRosa.copy(alpha = destello),
            startAngle = -90f + (movimiento.fase.value * (barrido - 36f).coerceAtLeast(0f)),
            sweepAngle = minOf(36f, barrido),
            useCenter = false,
            topLeft = Offset(left, top),
            size = arco,
            style = Stroke(width = grosor),
        )
    }
}

@Composable
private fun FuenteGrafica(etiqueta: Int, url: String) {
    // openUri throws IllegalArgumentException when no app can open the link. It is caught and
    // logged so that tapping the source never crashes the screen.
    val uriHandler = LocalUriHandler.current
    // The button has a 48dp minimum height for touch and zero content padding, so the label lines
    // up with the card's text edge.
    TextButton(
        onClick = {
            try {
                uriHandler.openUri(url)
            } catch (e: IllegalArgumentException) {
                Registro.advertencia("causa.grafica_fuente_no_disponible", e)
            }
        },
        modifier = Modifier.heightIn(min = 48.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = causaMenta),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(text = stringResource(id = etiqueta), fontSize = 12.sp, lineHeight = 17.sp)
        Spacer(modifier = Modifier.width(6.dp))
        // The icon has no description because the label text already names the button.
        Icon(imageVector = Icons.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(14.dp))
    }
}
