/*
 * Draws a one-row summary of the doctor, with an icon and a subtitle that both depend on the
 * current modality, next to the doctor's name. Reading currentModality.value during composition
 * makes the row recompose whenever the modality changes. Because it extends ColumnScope, it can
 * only be called from inside a Column's content.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.tealPrimary

@Composable
fun ColumnScope.DoctorSummaryContent(doctor: Doctor, currentModality: MutableState<Modality>) {
    Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, so its null contentDescription keeps screen readers
                    // from announcing it.
                    Icon(
                        when (currentModality.value) {
                            Modality.CLINIC -> androidx.compose.material.icons.Icons.Filled.MedicalServices
                            Modality.HOME -> androidx.compose.material.icons.Icons.Filled.Home
                            Modality.HOTEL -> androidx.compose.material.icons.Icons.Filled.Hotel
                        },
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = tealPrimary
                    )
                    Spacer(Modifier.width(12.dp))
                    // The name and subtitle stack in a column to the right of the 24dp icon and
                    // its 12dp gap.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(doctor.name, color = darkBlueText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            when (currentModality.value) {
                                // Clinic visits show the address, or the clinic name when the
                                // address is empty or whitespace only.
                                Modality.CLINIC -> doctor.address.ifBlank { doctor.clinicName }
                                // A blank homeZone shows a generic zone message; otherwise the
                                // te_visita_en string is filled in with the zone.
                                Modality.HOME -> if (doctor.homeZone.isBlank()) stringResource(R.string.aud_zona_consultar) else stringResource(R.string.te_visita_en, doctor.homeZone)
                                // Hotel visits always show the same fixed subtitle, whatever the
                                // doctor's data.
                                Modality.HOTEL -> stringResource(R.string.hotel_subtitulo)
                            },
                            color = grayText,
                            fontSize = 12.sp
                        )
                    }
                }
}
