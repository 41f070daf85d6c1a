package com.dalverio.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.dalverio.app.ui.components.BotonPrincipal
import com.dalverio.app.ui.components.BotonSecundario
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.TealBackground

/**
 * Perfil de un especialista: encabezado, cuerpo ([SpecialistProfileColumnContent]) con la
 * modalidad elegida y, al pie, el resumen de esa modalidad con "Contactar" y "Escribir mensaje".
 * Una modalidad de visita se conserva solo si el médico tiene precio a domicilio; si no, se
 * empieza en consultorio cuando lo ofrece, y en domicilio si no (como el formulario de cita).
 */
@Composable
fun SpecialistProfileScreen(
    doctor: Doctor,
    initialModality: Modality,
    onBackClick: () -> Unit,
    onContactarEnterado: (Modality) -> Unit,
    onEscribirMensaje: () -> Unit,
    onIrALogin: (Intent) -> Unit,
) {
    val context = LocalContext.current
    val selectedModality = rememberSaveable(doctor.id) {
        mutableStateOf(
            if (initialModality.esVisita && doctor.priceHome != null) initialModality
            else if (doctor.offersClinic) Modality.CLINIC else Modality.HOME
        )
    }
    val cuerpo = SpecialistProfileColumnContent(
        doctor = doctor,
        especialidad = doctor.specialty,
        consultorio = doctor.clinicName,
        onEntrarConGoogle = onIrALogin,
        context = context,
        direccion = listOf(doctor.address, doctor.addressNotes).filter { it.isNotBlank() }.joinToString(", "),
        selectedModality = selectedModality,
    )
    Column(Modifier.fillMaxSize().background(TealBackground)) {
        EncabezadoVerde(
            variante = PantallaEncabezado.PERFIL_ESPECIALISTA.variante!!,
            titulo = doctor.name,
            sobretitulo = doctor.specialty,
            onBack = onBackClick,
        )
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { cuerpo(this) }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // La consulta no elige modalidad, así que no hay resumen que mostrar.
            if (!doctor.isConsulta) DoctorSummaryContent(doctor, selectedModality)
            BotonPrincipal(
                texto = stringResource(R.string.contactar),
                onClick = { onContactarEnterado(selectedModality.value) },
                modifier = Modifier.fillMaxWidth(),
            )
            BotonSecundario(
                texto = stringResource(R.string.perfil_escribir_mensaje),
                onClick = onEscribirMensaje,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
