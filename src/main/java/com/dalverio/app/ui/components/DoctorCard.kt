/*
 * Renders one doctor as a tappable card: a colored strip on the left, a header with avatar, name,
 * specialty and optional clinic name, a wrapping row of chips, up to three schedule lines, an
 * optional address that opens maps, and a footer with price or location next to a contact button.
 * DoctorCard works out its text lines before emitting any layout, then hands chip content to
 * ChipCalificacion for the rating and to ChipFicha for every other pill. Card taps go to
 * onCardClick and button taps go to onContactClick, while the address tap is handled inside
 * through abrirEnMapas.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.R
import com.dalverio.app.model.Doctor
import com.dalverio.app.ui.abrirEnMapas
import com.dalverio.app.ui.etiquetaRedSocial
import com.dalverio.app.ui.muestraDoctoraliaPublico
import com.dalverio.app.ui.precioMXN
import com.dalverio.app.ui.textoCalificacionDoctoralia
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.theme.*

private const val MAX_LINEAS_HORARIO = 3

// Colapsa espacios y saltos de línea en un solo espacio.
private fun String.unaLinea() = trim().replace(Regex("\\s+"), " ")

/**
 * The opt-in is needed because the chip area uses FlowRow, which is marked experimental.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DoctorCard(
    doctor: Doctor,
    onCardClick: () -> Unit,
    onContactClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read here, during composition, because the address click lambda runs outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // The whole list is kept so that its size can decide, further down, whether the "more
    // schedule" line appears after the first MAX_LINEAS_HORARIO entries.
    val horarioLineas = lineasHorario(doctor)

    // The clinic address wins over the home zone. For example, offersClinic true with a blank
    // address, priceHome 500 and zone "Centro" falls through to the domicilio_zona string for
    // "Centro". An empty result hides the whole address block further down.
    val direccionLinea = when {
        doctor.offersClinic && doctor.address.isNotBlank() -> doctor.address.unaLinea()
        doctor.priceHome != null && doctor.homeZone.isNotBlank() ->
            stringResource(R.string.domicilio_zona, doctor.homeZone.unaLinea())
        else -> ""
    }

    // A blank clinic name, or one equal to "Consultorio" in any case (such as "CONSULTORIO"),
    // becomes empty, so that generic word never shows as a third header line.
    val consultorioLinea = doctor.clinicName.unaLinea()
        .takeIf { it.isNotBlank() && !it.equals("Consultorio", ignoreCase = true) }
        .orEmpty()

    // Emergency doctors get a red strip and every other doctor gets teal, and the chip row adds an
    // extra urgency chip only for non-consulta doctors.
    val accentColor = if (doctor.isEmergency) EmergencyRed else TealPrimary

    // The caller's modifier comes first, so its size or padding applies outside the card, and the
    // clickable covers the whole card surface except children that handle their own taps, such as
    // the button.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .microPresion()
            .clickable(onClick = onCardClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, HaloBorde)
    ) {
        // Intrinsic minimum height gives the Row a definite height equal to the content column,
        // which is what lets the 4dp strip's fillMaxHeight stretch exactly to the card's content.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(accentColor)
            )
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AvatarEspecialista(nombre = doctor.name, fotoUrl = doctor.photoUrl, size = 52.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    // Weight 1f gives this column only the width left between the avatar and the
                    // heart, so long names ellipsize instead of pushing the heart out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = doctor.name.unaLinea(),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = DarkBlueText,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 22.sp
                        )
                        Text(
                            text = doctor.specialty.unaLinea(),
                            fontSize = 13.sp,
                            color = GrayText,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 18.sp,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                        if (consultorioLinea.isNotBlank()) {
                            Text(
                                text = consultorioLinea,
                                fontSize = 12.sp,
                                color = TextoSuave,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 16.sp,
                                modifier = Modifier.padding(top = 1.dp)
                            )
                        }
                    }
                    CorazonFavorito(doctorId = doctor.id)
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Chips wrap onto new lines when they run out of width, with a 6dp gap both
                // between chips and between lines.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The rating chip appears only when the helper returns non-null text.
                    textoCalificacionDoctoralia(doctor)?.let { cal ->
                        ChipCalificacion(cal)
                    }
                    if (muestraDoctoraliaPublico(doctor)) {
                        ChipFicha(
                            etiquetaRedSocial(doctor.doctoraliaUrl),
                            ChipDoctoraliaFondo,
                            ChipDoctoraliaTexto
                        )
                    }
                    // Consulta listings show the "acude" chip plus at most three tags, capped by
                    // the same constant as the schedule. Other doctors get up to three independent
                    // service chips: for example, offersClinic false, priceHome 300 and
                    // isEmergency true yields the home and urgency chips but no clinic chip.
                    if (doctor.isConsulta) {
                        ChipFicha(stringResource(R.string.tarjeta_acude), TealLight, TealPrimary)
                        doctor.tags.take(MAX_LINEAS_HORARIO).forEach { tag ->
                            ChipFicha(tag, TealLight, TealPrimary)
                        }
                    } else {
                        if (doctor.offersClinic) ChipFicha(stringResource(R.string.tarjeta_consultorio), TealLight, TealPrimary)
                        if (doctor.priceHome != null) ChipFicha(stringResource(R.string.a_domicilio), Pizarra, TextoSobreOscuro)
                        if (doctor.isEmergency) ChipFicha(stringResource(R.string.urgencias), AvisoFondo, AvisoTexto)
                    }
                }

                if (horarioLineas.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // With five schedule lines, the first three are drawn here and the horario_mas
                    // text below signals the remaining two, and each line may wrap to two lines
                    // before ellipsizing.
                    horarioLineas.take(MAX_LINEAS_HORARIO).forEach { linea ->
                        Text(
                            text = linea,
                            fontSize = 13.sp,
                            color = GrayText,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 18.sp
                        )
                    }
                    if (horarioLineas.size > MAX_LINEAS_HORARIO) {
                        Text(
                            text = stringResource(R.string.horario_mas),
                            fontSize = 12.sp,
                            color = GrayText,
                            lineHeight = 16.sp
                        )
                    }
                }

                if (direccionLinea.isNotBlank()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    // This condition repeats the first branch of direccionLinea, so only a clinic
                    // address is tappable and a home-zone line stays plain text. The two must
                    // change together. The minimum interactive size enlarges the touch target
                    // around the short text.
                    val textModifier = if (doctor.offersClinic && doctor.address.isNotBlank()) {
                        Modifier
                            .minimumInteractiveComponentSize()
                            .clickable { abrirEnMapas(ctx, doctor) }
                    } else {
                        Modifier
                    }
                    Text(
                        text = direccionLinea,
                        fontSize = 13.sp,
                        color = TextoSuave,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 18.sp,
                        modifier = textModifier
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f lets the price or location column shrink and ellipsize while the
                    // button keeps its natural width.
                    Column(modifier = Modifier.weight(1f)) {
                        if (doctor.isConsulta) {
                            Text(
                                text = stringResource(R.string.tarjeta_acude),
                                fontSize = 12.sp,
                                color = GrayText,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 16.sp
                            )
                            // The location falls back to the clinic name when the address is
                            // blank. If both are blank, the bold line is empty but the "acude"
                            // label above still shows.
                            val ubicacion = doctor.address.unaLinea().ifBlank { doctor.clinicName.unaLinea() }
                            Text(
                                text = ubicacion,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                color = TealPrimary,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 20.sp
                            )
                        } else {
                            // The label and the price follow the same offersClinic switch, so a
                            // clinic doctor shows the clinic price even if a home price also
                            // exists. For example, offersClinic false and priceHome 400 shows the
                            // home label with 400 passed to precioMXN, which may also receive null
                            // here because priceHome is nullable.
                            val etiquetaConsulta = if (doctor.offersClinic) {
                                stringResource(R.string.tarjeta_consulta_consultorio)
                            } else {
                                stringResource(R.string.tarjeta_consulta_domicilio)
                            }
                            Text(
                                text = etiquetaConsulta,
                                fontSize = 12.sp,
                                color = GrayText,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 16.sp
                            )
                            Text(
                                text = precioMXN(if (doctor.offersClinic) doctor.priceClinic else doctor.priceHome),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = TealPrimary,
                                lineHeight = 22.sp
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // A 999dp corner radius exceeds half the button height, so the rounded shape
                    // clamps to a full capsule. The chips below use the same trick.
                    Button(
                        onClick = onContactClick,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = TealPrimary),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.contactar),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a rating text as a non-clickable single-line pill whose star and text colors come from
 * fixed theme values, unlike ChipFicha, which takes its colors as parameters.
 */
@Composable
fun ChipCalificacion(texto: String) {
    // This uses the same pill shape as ChipFicha, plus a leading star icon for ratings.
    Surface(shape = RoundedCornerShape(999.dp), color = ChipCalifFondo) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description marks the star as decorative, so accessibility services
            // read only the rating text.
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = ChipCalifEstrella
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = texto,
                fontSize = 11.sp,
                color = ChipCalifTexto,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * This is a single-line pill chip whose colors come from the caller, and long text is ellipsized.
 * With [onClick] the chip can be tapped.
 */
@Composable
fun ChipFicha(text: String, container: Color, content: Color, onClick: (() -> Unit)? = null) {
    // The clickable modifier is attached only when onClick is given, so chips without a handler
    // get no click semantics or ripple. DoctorCard never passes one.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = container,
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
    ) {
        // The padding sits on the Text inside the Surface, so the colored pill extends 8dp by 4dp
        // around the text.
        Text(
            text = text,
            fontSize = 11.sp,
            color = content,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            lineHeight = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
