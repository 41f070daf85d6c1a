/*
 * Small animated Compose pieces for status and empty-list screens. PulsoVivo draws a breathing
 * translucent circle behind any content, and VacioLista uses it to frame an icon inside an
 * empty-state card whose colours follow urgency first, then favourite. SelloExito plays a one-off
 * success stamp: the check disc springs to full size, and only then does an outer ring grow and
 * fade. BarraFina clamps a progress fraction and passes it, with both colours and a 5 dp
 * full-width modifier, to BarraCifra.
 */
package com.dalverio.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.emergencyRed
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.haloBorde
import com.dalverio.app.ui.theme.pinkRibbon
import com.dalverio.app.ui.theme.tealLight
import com.dalverio.app.ui.theme.tealPrimary
import com.dalverio.app.ui.theme.textoSobreOscuro
import com.dalverio.app.ui.theme.whatsAppGreen

@Composable
fun PulsoVivo(
    modifier: Modifier = Modifier,
    color: Color = emergencyRed,
    contenido: @Composable () -> Unit
) {
    // One transition drives both values with the same 1200 ms tween and Reverse mode, so they stay
    // in step: the circle is faintest (0.06) when largest (1.22) and most opaque (0.42) when
    // smallest (0.88), and a full out-and-back cycle takes 2400 ms.
    val infinito = rememberInfiniteTransition(label = "pulso")
    val escala by infinito.animateFloat(
        initialValue = 0.88f,
        targetValue = 1.22f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = 1_200, easing = FastOutSlowInEasing),
            RepeatMode.Reverse
        ),
        label = "pulso_escala"
    )
    val alpha by infinito.animateFloat(
        initialValue = 0.42f,
        targetValue = 0.06f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = 1_200, easing = FastOutSlowInEasing),
            RepeatMode.Reverse
        ),
        label = "pulso_alfa"
    )

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // matchParentSize lets the contenido alone decide the box size, and scale only changes
        // drawing, so at 1.22 a 64 dp box shows a halo of about 78 dp spilling past its bounds
        // without moving neighbours.
        Box(
            modifier = Modifier
                .matchParentSize()
                .scale(escala)
                .background(color.copy(alpha = alpha), CircleShape)
        )
        // Drawn after the halo so it sits on top and does not scale with it.
        contenido()
    }
}

@Composable
fun BarraFina(
    progreso: Float,
    modifier: Modifier = Modifier,
    colorPrincipal: Color = tealPrimary,
    colorClaro: Color = tealLight
) {
    // Out-of-range input is clamped before BarraCifra sees it, so 1.4 becomes 1 and -0.2 becomes
    // 0.
    BarraCifra(
        progreso.coerceIn(0f, 1f),
        colorPrincipal,
        colorClaro,
        modifier
            .fillMaxWidth()
            .height(5.dp)
    )
}

@Composable
fun SelloExito(modifier: Modifier = Modifier) {
    // remember keeps both animatables across recompositions; the disc starts at 35% size and the
    // ring at 55%.
    val escala = remember { Animatable(0.35f) }
    val anillo = remember { Animatable(0.55f) }

    // Keyed on Unit, this runs once each time the stamp enters composition, and because animateTo
    // suspends, the ring waits until the spring has settled.
    LaunchedEffect(Unit) {
        escala.animateTo(
            1f,
            spring(dampingRatio = 0.62f, stiffness = 280f)
        )
        // Ring alpha is 1.35 minus its scale, clamped to 0..0.45: at 0.55 that is 0.8, held at
        // 0.45; it stays there until the scale passes 0.9 and reaches 0 exactly at 1.35.
        anillo.animateTo(1.35f, tween(900, easing = FastOutSlowInEasing))
    }

    Box(
        modifier = modifier.size(112.dp),
        contentAlignment = Alignment.Center
    ) {
        // The ring fades out as it grows towards its final scale
        Box(
            modifier = Modifier
                .size(112.dp)
                .scale(anillo.value)
                .border(
                    2.dp,
                    whatsAppGreen.copy(alpha = (1.35f - anillo.value).coerceIn(0f, 0.45f)),
                    CircleShape
                )
        )
        // An 88 dp disc inside a 112 dp box leaves the ring 12 dp outside it at scale 1; a damping
        // ratio below 1 lets the disc briefly overshoot full size.
        Box(
            modifier = Modifier
                .size(88.dp)
                .scale(escala.value)
                .background(whatsAppGreen, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Check,
                null,
                modifier = Modifier.size(42.dp),
                tint = textoSobreOscuro
            )
        }
    }
}

@Composable
fun VacioLista(
    titulo: String,
    texto: String,
    urgencia: Boolean = false,
    favorito: Boolean = false,
    accion: @Composable (() -> Unit)? = null
) {
    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, haloBorde),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            Modifier.padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PulsoVivo(
                Modifier.size(64.dp),
                color = when {
                    urgencia -> emergencyRed
                    favorito -> pinkRibbon
                    else -> tealPrimary
                }
            ) {
                // The icon shape follows only favorito while the tint uses the same order as the
                // halo, so an urgent favourite shows a red heart.
                Icon(
                    imageVector = if (favorito) Icons.Filled.Favorite else Icons.Filled.MedicalServices,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = if (urgencia) emergencyRed else if (favorito) pinkRibbon else tealPrimary
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(titulo, Modifier, darkBlueText, 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(texto, Modifier, grayText, 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
            // The 14 dp gap is added only with an action, so cards without one end right at the
            // text.
            if (accion != null) {
                Spacer(Modifier.height(14.dp))
                accion()
            }
        }
    }
}
