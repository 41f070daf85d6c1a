/*
 * Renders a dark gradient card with a network graphic: four labelled community nodes sit in the
 * corners, curves join each one to a central symbol, and small glowing packets travel along the
 * curves. Hard-coded offsets in the Canvas match the fixed size and corner alignment of
 * NodoComunidad, so the curves start at the node circles. The movement state from
 * recordarMovimientoGraficaCausa does two things: its phase moves and pulses the packets, and its
 * modifier is attached to the Canvas. The nodes and central badge are later children of the same
 * Box, so they draw on top of the curves.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.R
import com.dalverio.app.ui.theme.causaBordeOscuro
import com.dalverio.app.ui.theme.causaGraficaRosa
import com.dalverio.app.ui.theme.causaGraficaTealSombra
import com.dalverio.app.ui.theme.causaMenta
import com.dalverio.app.ui.theme.causaProfundo
import com.dalverio.app.ui.theme.causaRosa
import com.dalverio.app.ui.theme.causaTextoClaro
import com.dalverio.app.ui.theme.causaTinta
import com.dalverio.app.ui.theme.causaVidrio
import com.dalverio.app.ui.theme.textoSobreOscuro

import kotlin.math.PI
import kotlin.math.sin

@Composable
fun GraficaComunidadCausa(movimientoDelCelularActivo: Boolean = true) {
    // The flag is passed straight through, and the returned object supplies both fase and
    // seguimiento, which the Canvas uses below.
    val movimiento = recordarMovimientoGraficaCausa(movimientoDelCelularActivo)
    // Resolved here because stringResource must be called during composition, not inside the
    // semantics lambda.
    val descripcionRed = stringResource(R.string.causa_red_descripcion)
    // The first padding is an outer margin outside the rounded gradient, and the second padding
    // insets the content inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 16.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        causaProfundo,
                        causaTinta,
                    )
                ),
                RoundedCornerShape(20.dp)
            )
            .padding(horizontal = 16.dp, vertical = 18.dp),
    ) {
        Text(
            text = stringResource(R.string.causa_red_kicker),
            color = causaMenta,
            fontSize = 10.sp,
            letterSpacing = 1.2.sp,
        )
        // clearAndSetSemantics replaces the semantics of every child with this one description, so
        // accessibility services do not read the node labels and app name separately.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(244.dp)
                .padding(top = 12.dp)
                .clearAndSetSemantics { contentDescription = descripcionRed },
        ) {
            Canvas(modifier = Modifier.fillMaxSize().then(movimiento.seguimiento)) {
                val centro = Offset(size.width / 2f, size.height / 2f)
                // Nodes are listed as top-left, top-right, bottom-left and bottom-right, matching
                // the NodoComunidad calls below. 43dp is half the 86dp node width, so x is the
                // column centre. 24dp is the centre of the 48dp circle, and 66dp is 90dp minus
                // 24dp, the same circle centre measured from the bottom.
                val nodos = listOf(
                    Offset(43.dp.toPx(), 24.dp.toPx()),
                    Offset(size.width - 43.dp.toPx(), 24.dp.toPx()),
                    Offset(43.dp.toPx(), size.height - 66.dp.toPx()),
                    Offset(size.width - 43.dp.toPx(), size.height - 66.dp.toPx()),
                )
                // Sombra y contorno elípticos bajo el símbolo central.
                val sombra = causaGraficaTealSombra
                    .copy(alpha = 0.65f)
                // The shadow spans from 25dp above centre to 45dp below, so it sits 10dp lower
                // than the outline, which spans 35dp each way.
                drawOval(
                    color = sombra,
                    topLeft = centro - Offset(64.dp.toPx(), 25.dp.toPx()),
                    size = Size(128.dp.toPx(), 70.dp.toPx()),
                )
                drawOval(
                    color = causaVidrio.copy(alpha = 0.35f),
                    topLeft = centro - Offset(64.dp.toPx(), 35.dp.toPx()),
                    size = Size(128.dp.toPx(), 70.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx()),
                )
                nodos.forEachIndexed { indice, nodo ->
                    val colorRuta = if (indice == 3) {
                        causaRosa
                    } else {
                        causaMenta
                    }
                    // The control point (nodo.x, centro.y) makes each curve leave the node
                    // vertically and reach the centre horizontally.
                    val ruta = Path().apply {
                        moveTo(nodo.x, nodo.y)
                        quadraticBezierTo(nodo.x, centro.y, centro.x, centro.y)
                    }
                    // A wide, nearly transparent stroke under a 1dp stroke gives the line a soft
                    // glow.
                    drawPath(
                        path = ruta,
                        color = colorRuta.copy(alpha = 0.06f),
                        style = Stroke(width = 9.dp.toPx())
                    )
                    drawPath(
                        path = ruta,
                        color = colorRuta.copy(alpha = 0.65f),
                        style = Stroke(width = 1.dp.toPx())
                    )

                    // Paquete que recorre la curva del nodo al centro; su tamaño y opacidad laten con la fase.
                    val latido = ((movimiento.fase.value + indice * 0.22f) % 1f)
                    // Sine over half a turn is 0 at both ends of the route and 1 halfway, so
                    // packets swell mid-route and fade at the node and the centre. The example
                    // value 0.34 gives about 0.88.
                    val pulso = sin(latido * PI).toFloat()
                    val inicio = nodo
                    val curva = Offset(nodo.x, centro.y)
                    val destino = centro
                    val t = latido
                    val mt = 1f - t
                    // This evaluates the same quadratic Bezier as the drawn path at t, so the
                    // packet stays on the visible curve. It is at the node when t is 0 and at the
                    // centre when t is 1.
                    val paquete = Offset(
                        x = mt * mt * inicio.x + 2f * mt * t * curva.x + t * t * destino.x,
                        y = mt * mt * inicio.y + 2f * mt * t * curva.y + t * t * destino.y,
                    )
                    // The halo grows from 4dp to 7dp and its alpha from 0.1 to 0.2 as pulso goes
                    // from 0 to 1.
                    drawCircle(
                        color = colorRuta.copy(alpha = 0.1f + pulso * 0.1f),
                        radius = (4f + pulso * 3f).dp.toPx(),
                        center = paquete,
                    )
                    // The core keeps a fixed 2dp radius, and only its alpha varies, from 0.4 to
                    // 1.0.
                    drawCircle(
                        color = colorRuta.copy(alpha = 0.4f + pulso * 0.6f),
                        radius = 2.dp.toPx(),
                        center = paquete,
                    )
                }
            }

            NodoComunidad(
                texto = R.string.causa_red_personas,
                icono = Icons.Outlined.Groups,
                modifier = Modifier.align(Alignment.TopStart),
            )
            NodoComunidad(
                texto = R.string.causa_red_medicos,
                icono = Icons.Outlined.MedicalServices,
                modifier = Modifier.align(Alignment.TopEnd),
            )
            NodoComunidad(
                texto = R.string.causa_red_negocios,
                icono = Icons.Outlined.LocalHospital,
                modifier = Modifier.align(Alignment.BottomStart),
            )
            // A null icon makes NodoComunidad draw LazoMama with a pink border instead of an icon.
            NodoComunidad(
                texto = R.string.causa_red_fundacion,
                icono = null,
                modifier = Modifier.align(Alignment.BottomEnd),
            )

            // Declared after the nodes and Canvas, so this 76dp circle covers the point where all
            // curves meet.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(76.dp)
                    .shadow(8.dp, CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                textoSobreOscuro,
                                causaMenta
                            )
                        ),
                        CircleShape
                    )
                    .border(2.dp, causaVidrio, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_midoc_symbol),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            // A 52dp downward offset from centre places the name below the 38dp radius of the
            // central circle.
            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 52.dp),
                color = textoSobreOscuro,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // These texts are outside the Box whose semantics were cleared, so screen readers still
        // read them.
        Text(
            text = stringResource(R.string.causa_red_playa_titulo),
            modifier = Modifier.padding(top = 10.dp),
            color = causaMenta,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 22.sp,
        )
        Text(
            text = stringResource(R.string.causa_red_playa_texto),
            modifier = Modifier.padding(top = 6.dp),
            color = causaTextoClaro,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}

/**
 * Draws one corner node in a fixed 86 by 90dp column, with a 48dp circle on top and the label
 * below. The Canvas offsets in GraficaComunidadCausa depend on these sizes, so changing them moves
 * the nodes away from their curve ends. texto is a string resource id. When icono is null, the
 * circle shows LazoMama at 34dp with a pink border. Otherwise it shows the tinted icon with a
 * glass-colour border. The icon has no content description, so the label carries the meaning.
 */
@Composable
private fun NodoComunidad(
    texto: Int,
    icono: ImageVector?,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .width(86.dp)
            .height(90.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .shadow(4.dp, CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            causaBordeOscuro,
                            causaProfundo
                        )
                    ),
                    CircleShape
                )
                .border(1.dp, if (icono == null) causaGraficaRosa else causaVidrio, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (icono == null) {
                LazoMama(Modifier.size(34.dp))
            } else {
                Icon(
                    imageVector = icono,
                    contentDescription = null,
                    modifier = Modifier.size(25.dp),
                    tint = causaMenta,
                )
            }
        }
        Text(
            text = stringResource(texto),
            color = causaTextoClaro,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center,
        )
    }
}
