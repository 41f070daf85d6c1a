/*
 * Renders a specialist's profile column in Compose: a header with avatar, name, verified mark and
 * favorite heart, then a wrapping row of chips, a rounded panel with address, map and hours, an
 * optional about text, and finally either a place notice or selectable care-modality cards.
 * SpecialistProfileColumnContent carries the inputs and is called with the caller's ColumnScope;
 * DatoFicha and ModalityOptionCard are private building blocks it uses. The only state written
 * here is selectedModality, a MutableState owned by the caller: the cards read it to decide which
 * one is highlighted and assign to it on click, which triggers recomposition and lets the caller
 * read the chosen modality.
 */
package com.dalverio.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.dalverio.app.ui.abrirDoctoralia
import com.dalverio.app.ui.abrirEnMapas
import com.dalverio.app.ui.etiquetaRedSocial
import com.dalverio.app.ui.muestraDoctoraliaPublico
import com.dalverio.app.ui.precioMXN
import com.dalverio.app.ui.textoCalificacionDoctoralia
import com.dalverio.app.ui.components.AvatarEspecialista
import com.dalverio.app.ui.components.ChipCalificacion
import com.dalverio.app.ui.components.ChipFicha
import com.dalverio.app.ui.components.CorazonFavorito
import com.dalverio.app.ui.components.MapaUbicacion
import com.dalverio.app.ui.components.lineasHorario
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.theme.AvalAzul
import com.dalverio.app.ui.theme.AvisoFondo
import com.dalverio.app.ui.theme.AvisoTexto
import com.dalverio.app.ui.theme.ChipDoctoraliaFondo
import com.dalverio.app.ui.theme.ChipDoctoraliaTexto
import com.dalverio.app.ui.theme.ChipLugarFondo
import com.dalverio.app.ui.theme.ChipLugarTexto
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.FondoSuave
import com.dalverio.app.ui.theme.GrayText
import com.dalverio.app.ui.theme.LightGrayBorder
import com.dalverio.app.ui.theme.TealLight
import com.dalverio.app.ui.theme.TealPrimary
import com.dalverio.app.ui.theme.TextoSuave

/**
 * The invoke operator lets callers use an instance like a composable function inside their own
 * Column. especialidad, consultorio and direccion arrive as separate strings, and each one is
 * drawn only when it is not blank. onEntrarConGoogle and context are passed straight through to
 * the favorite fallback and to the link and map helpers.
 */
internal data class SpecialistProfileColumnContent(
    val doctor: Doctor,
    val especialidad: String,
    val consultorio: String,
    val onEntrarConGoogle: (android.content.Intent) -> Unit,
    val context: Context,
    val direccion: String,
    val selectedModality: MutableState<Modality>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(col: ColumnScope) {
        // with(col) makes the caller's ColumnScope the receiver for everything inside.
        with(col) {
                Column(Modifier.fillMaxWidth().padding(18.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        AvatarEspecialista(doctor.name, doctor.photoUrl, 76.dp)
                        Spacer(Modifier.width(14.dp))
                        // weight(1f) gives this text column whatever width remains after the 76dp
                        // avatar and 14dp spacer, so a long name ellipsizes instead of pushing the
                        // header off screen.
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.Top) {
                                // The name also takes weight(1f) inside its row, so the verified
                                // icon and heart keep their space and the name is cut at two
                                // lines.
                                Text(
                                    doctor.name, color = DarkBlueText, fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                                Spacer(Modifier.width(6.dp))
                                Icon(
                                    Icons.Filled.Verified,
                                    contentDescription = stringResource(R.string.validado),
                                    tint = AvalAzul, modifier = Modifier.padding(top = 3.dp).size(18.dp)
                                )
                                // The fallback passes the doctor id and the sign-in callback to
                                // PacientesRepository.pedirLoginFavorito; the heart decides when
                                // to call it.
                                CorazonFavorito(
                                    doctorId = doctor.id,
                                    onFallback = { PacientesRepository.pedirLoginFavorito(doctor.id, onEntrarConGoogle) }
                                )
                            }
                            // A blank specialty skips the Text entirely, so no empty 4dp padding
                            // is left; the consultorio line below follows the same rule.
                            if (especialidad.isNotBlank()) {
                                Text(
                                    especialidad, color = GrayText, fontSize = 14.sp,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                            }
                            if (consultorio.isNotBlank()) {
                                Text(
                                    consultorio, color = TextoSuave, fontSize = 13.sp,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(top = 2.dp)
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    // FlowRow wraps chips onto new lines with 8dp gaps in both directions; the
                    // order is rating, Doctoralia link, place chip, tags, then urgent care.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // textoCalificacionDoctoralia returns a nullable text, and null means no
                        // rating chip is drawn.
                        val calificacion = textoCalificacionDoctoralia(doctor)
                        if (calificacion != null) {
                            ChipCalificacion(calificacion)
                        }
                        // The Doctoralia chip appears only when muestraDoctoraliaPublico allows
                        // it, and it is the only chip with a click action.
                        if (muestraDoctoraliaPublico(doctor)) {
                            ChipFicha(
                                etiquetaRedSocial(doctor.doctoraliaUrl),
                                ChipDoctoraliaFondo,
                                ChipDoctoraliaTexto,
                                onClick = { abrirDoctoralia(context, doctor) }
                            )
                        }
                        // The place chip is always shown and has no onClick.
                        ChipFicha(
                            text = stringResource(R.string.en_playa),
                            container = ChipLugarFondo,
                            content = ChipLugarTexto
                        )
                        // take(4) caps the tag chips: a doctor with six tags shows the first four,
                        // and one with two shows both.
                        doctor.tags.take(4).forEach { t ->
                            ChipFicha(t, TealLight, TealPrimary)
                        }
                        if (doctor.isEmergency) ChipFicha(stringResource(R.string.urgencias), AvisoFondo, AvisoTexto)
                    }

                    Spacer(Modifier.height(16.dp))
                    // clip comes before background so the fill follows the 14dp rounded corners,
                    // and the padding is applied inside that fill.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(FondoSuave)
                            .padding(14.dp)
                    ) {
                        // Título sobre la dirección, el pin del mapa y el horario
                        // (agrupados abajo).
                        if (doctor.isConsulta) Text(
                            stringResource(R.string.acude_en),
                            color = DarkBlueText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                        // The address line depends on the passed direccion, while the directions
                        // link below depends on doctor.address, so either can appear without the
                        // other.
                        if (direccion.isNotBlank()) DatoFicha(Icons.Filled.LocationOn, direccion)
                        // When doctor.address is blank, an 8dp spacer takes the place of the link
                        // so the gap before the hours stays similar.
                        if (doctor.address.isNotBlank()) {
                            Text(
                                stringResource(R.string.como_llegar),
                                color = TealPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier
                                    .padding(start = 24.dp, top = 2.dp, bottom = 10.dp)
                                    .clickable { abrirEnMapas(context, doctor) }
                            )
                        } else Spacer(Modifier.height(8.dp))
                        // The map is drawn only when hasMapPin is true, framed by 10dp spacers
                        // above and below.
                        if (doctor.hasMapPin) {
                            Spacer(Modifier.height(10.dp))
                            MapaUbicacion(doctor)
                            Spacer(Modifier.height(10.dp))
                        }
                        // The schedule lines are joined with newlines; if there are no lines, or
                        // they join to blank text, the string resource that asks users to check
                        // the schedule is shown instead, and multiline lets every line show.
                        DatoFicha(
                            Icons.Filled.AccessTime,
                            lineasHorario(doctor).joinToString("\n")
                                .ifBlank { stringResource(R.string.aud_horario_consultar) },
                            multiline = true, bold = true
                        )
                    }

                    // Both the heading and the body are skipped when about is blank; the heading
                    // switches between the place and the specialist wording.
                    if (doctor.about.isNotBlank()) {
                        Text(
                            // Para consultorio se habla del lugar, no del especialista.
                            if (doctor.isConsulta) stringResource(R.string.sobre_lugar)
                            else stringResource(R.string.sobre_especialista),
                            color = DarkBlueText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp)
                        )
                        Text(doctor.about, color = GrayText, fontSize = 14.sp, lineHeight = 20.sp)
                    }

                    // Consultorio profiles get a fixed place notice instead of modality cards, so
                    // selectedModality is never written on this branch.
                    if (doctor.isConsulta) {
                        Text(
                            stringResource(R.string.aud_lugar_atencion),
                            color = DarkBlueText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp)
                        )
                        Text(
                            stringResource(R.string.chat_pregunta_app),
                            color = GrayText, fontSize = 14.sp, lineHeight = 20.sp
                        )
                    } else {
                    Text(
                        stringResource(R.string.como_atiende),
                        color = DarkBlueText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 18.dp, bottom = 10.dp)
                    )

                    // Each card is highlighted when the shared state equals its own modality, and
                    // clicking it assigns that modality, which recomposes all three cards with the
                    // new highlight.
                    if (doctor.offersClinic) {
                        ModalityOptionCard(
                            title = stringResource(R.string.en_consultorio),
                            subtitle = doctor.clinicName.ifBlank { stringResource(R.string.en_consultorio) },
                            priceText = precioMXN(doctor.priceClinic),
                            icon = Icons.Filled.MedicalServices,
                            selected = selectedModality.value == Modality.CLINIC,
                            onClick = { selectedModality.value = Modality.CLINIC }
                        )
                    }
                    // A domicilio y en hotel solo con precio a domicilio registrado.
                    if (doctor.priceHome != null) {
                        // The leading spacer is added only when the clinic card is above, so a
                        // home-only profile starts without a gap.
                        if (doctor.offersClinic) Spacer(Modifier.height(8.dp))
                        ModalityOptionCard(
                            title = stringResource(R.string.a_domicilio),
                            subtitle = doctor.homeZone.ifBlank { stringResource(R.string.aud_zona_consultar) },
                            priceText = precioMXN(doctor.priceHome),
                            icon = Icons.Filled.Home,
                            selected = selectedModality.value == Modality.HOME,
                            onClick = { selectedModality.value = Modality.HOME }
                        )
                        Spacer(Modifier.height(8.dp))
                        // The hotel card reuses priceHome, so it shows the same price as the home
                        // card and appears only when that price exists.
                        ModalityOptionCard(
                            title = stringResource(R.string.en_hotel),
                            subtitle = stringResource(R.string.hotel_subtitulo),
                            priceText = precioMXN(doctor.priceHome),
                            icon = Icons.Filled.Hotel,
                            selected = selectedModality.value == Modality.HOTEL,
                            onClick = { selectedModality.value = Modality.HOTEL }
                        )
                    }
                    }
                }
            }
    }
}

/** Dato de la ficha con su icono: una línea, o todas con [multiline]; [bold] para resaltarlo. */
@Composable
private fun DatoFicha(icon: ImageVector, text: String, multiline: Boolean = false, bold: Boolean = false) {
    // Top alignment keeps the icon level with the first line when the text spans several lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, contentDescription = null, tint = TealPrimary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // Int.MAX_VALUE effectively removes the line limit for multiline data; otherwise the text
        // is held to one line with an ellipsis.
        Text(
            text, color = DarkBlueText, fontSize = 13.sp, lineHeight = 19.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = if (multiline) Int.MAX_VALUE else 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Tarjeta de una modalidad (consultorio, domicilio, hotel) con su precio; la elegida se
 * rellena de teal, como [ModalitySwitchCard].
 */
@Composable
private fun ModalityOptionCard(
    title: String,
    subtitle: String,
    priceText: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // tinta is used for the title only; the icon, subtitle and price pick their own selected and
    // unselected colors below.
    val tinta = if (selected) Color.White else DarkBlueText
    // selectable adds selection semantics and routes clicks to onClick. When selected, the card is
    // filled teal, its 1.5dp border matches the fill and it is raised to 3dp. When not selected,
    // it is white with a light gray border and no elevation.
    Card(
        modifier = Modifier.fillMaxWidth().microPresion().selectable(selected, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (selected) TealPrimary else Color.White),
        border = BorderStroke(1.5.dp, if (selected) TealPrimary else LightGrayBorder),
        elevation = CardDefaults.cardElevation(defaultElevation = if (selected) 3.dp else 0.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = if (selected) Color.White else TealPrimary, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the title and subtitle take the free width, so the price stays at
            // the card's right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = tinta, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = if (selected) Color.White.copy(alpha = 0.9f) else GrayText, fontSize = 12.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(priceText, color = if (selected) Color.White else TealPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
