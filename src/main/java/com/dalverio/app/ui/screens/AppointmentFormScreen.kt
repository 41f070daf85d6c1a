/*
 * Builds a Compose form that requests an appointment with one doctor, at the clinic, at home or at
 * a hotel. AppointmentFormScreen keeps every input in remembered MutableState holders. On each
 * recomposition it derives three things from them: a progress fraction for the header bar, the
 * visit address, and a Spanish request message. The preview card shows that same message, and the
 * send button passes it to submitAppointment. The send button runs a chain of checks with early
 * returns, then launches submitAppointment in a coroutine and hands it the MutableState holders
 * themselves rather than their values. ModalitySwitchCard is the selectable price tile used to
 * switch modality.
 */
package com.dalverio.app.ui.screens

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.ConsultaPara
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.dalverio.app.ui.armarDireccionVisita
import com.dalverio.app.ui.enlaceGoogleMaps
import com.dalverio.app.ui.precioMXN
import com.dalverio.app.ui.components.BarraProgresoVerde
import com.dalverio.app.ui.components.CasillaConsentimiento
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.components.PuntoVisita
import com.dalverio.app.ui.components.SelectorConsultaPara
import com.dalverio.app.ui.components.SelectorUbicacionVisita
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.GrayText
import com.dalverio.app.ui.theme.LightGrayBorder
import com.dalverio.app.ui.theme.TealBackground
import com.dalverio.app.ui.theme.TealDark
import com.dalverio.app.ui.theme.TealLight
import com.dalverio.app.ui.theme.TealPrimary
import kotlinx.coroutines.launch

/**
 * Lets the user fill in the request, previews the message, and sends it. onSubmitSuccess is not
 * called here; it is forwarded to submitAppointment. onEntrarConGoogle is only used by the access
 * card shown while there is no session.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AppointmentFormScreen(
    doctor: Doctor,
    initialModality: Modality,
    onBack: () -> Unit,
    onSubmitSuccess: (String, String, String, Modality) -> Unit,
    onEntrarConGoogle: (Intent) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null session counts as signed out. In that case the access card is shown, and a tap on the
    // send button only shows a toast.
    val sesion by PacientesRepository.sesion.collectAsState()
    // The send button stays disabled until this consent flag is true.
    val consentimiento = remember { mutableStateOf(false) }
    // This screen only reads this flag, to disable the button while a send is running. The holder
    // goes to submitAppointment, which owns its updates.
    val enviando = remember { mutableStateOf(false) }
    // Holds a pending callback that takes the patient choice. While it is non-null,
    // SelectorConsultaPara is shown above the button. This composable never sets it non-null; only
    // submitAppointment receives the holder.
    val enviarCon = remember { mutableStateOf<((ConsultaPara) -> Unit)?>(null) }
    // When true, a failure notice shows above the button and the button content changes.
    val errorEnvio = remember { mutableStateOf(false) }

    // A visit modality passed in is kept only if the doctor has a home price. Otherwise the form
    // falls back to CLINIC when the doctor offers it, else to HOME. Example: a visit modality with
    // priceHome null and offersClinic true opens on CLINIC.
    val modalidadEstado = remember {
        mutableStateOf(
            if (initialModality.esVisita && doctor.priceHome != null) initialModality
            else if (doctor.offersClinic) Modality.CLINIC else Modality.HOME
        )
    }
    // Local reads and writes go through this delegate. The holder modalidadEstado itself is what
    // submitAppointment gets.
    var currentModality by modalidadEstado
    // Same pattern as the modality: the delegate is used locally and nombreEstado is the holder
    // that gets sent.
    val nombreEstado = remember { mutableStateOf("") }
    var patientName by nombreEstado
    // Set when the send button finds the name invalid. Cleared on the next keystroke in the name
    // field.
    val nombreError = remember { mutableStateOf(false) }
    // Prefill the patient name from the session unless the user already typed one.
    LaunchedEffect(sesion) {
        val guardado = sesion?.nombre
        val guardadoBueno = ConsultorioLogica.nombreParaConversacion(null, guardado)
        // The effect runs again whenever the session changes. The blank check on patientName means
        // text the user already typed is never overwritten by a later session value.
        if (guardadoBueno.isNotBlank() && patientName.isBlank()) {
            patientName = guardadoBueno
        }
    }
    val hotelNombre = remember { mutableStateOf("") }
    // Holds the point picked on the map. Its calle, colonia and direccion feed the address, and
    // its pin, lat and lng feed the Maps link. HOME and HOTEL share this one holder.
    val puntoVisita = remember { mutableStateOf(PuntoVisita()) }
    val calleVisita = remember { mutableStateOf("") }
    val colonia = remember { mutableStateOf("") }
    val referencias = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    val symptoms = remember { mutableStateOf("") }
    val habitacion = remember { mutableStateOf("") }
    // Only the date dialog's confirm button writes this value, through the holder passed to
    // DatePickerConfirmButton. The field itself is read-only.
    val preferredDate = remember { mutableStateOf("") }
    val mostrarCalendario = remember { mutableStateOf(false) }
    // Shared by the DatePicker and its confirm button, so the confirm button reads the day the
    // user picked.
    val estadoFecha = rememberDatePickerState()
    // Defaults to one of the horarios slots, so the time counts as filled from the start and is
    // preselected in the chips.
    val selectedTime = remember { mutableStateOf("11:00") }

    // A non-blank street or colonia from the map point wins over the typed value. Example: map
    // calle "Av 10" and typed "Calle 5" give "Av 10". A blank map calle falls back to "Calle 5".
    val calleDisplay = puntoVisita.value.calle.ifBlank { calleVisita.value }
    val coloniaDisplay = puntoVisita.value.colonia.ifBlank { colonia.value }

    // If no street or colonia yields an address, the pin's own direccion is used instead.
    val visitAddress = armarDireccionVisita(calleDisplay, coloniaDisplay)
        .ifBlank { puntoVisita.value.direccion }

    // These are the colonia names offered as chips in HOME mode. Any other name can be typed into
    // the free field.
    val colonias = listOf("Centro", "Gonzalo Guerrero", "Playacar", "Colosio", "Ejidal", "Villas del Sol", "Zazil-Ha", "El Cielo")
    // These are the time slots shown as equal-width chips; exactly one is selected at a time.
    val horarios = listOf("9:00", "11:00", "14:00", "18:00")

    val scrollState = rememberScrollState()

    // Share of the required fields that are already filled in.
    val campos = mutableListOf<Boolean>()
    campos.add(patientName.isNotBlank())
    campos.add(preferredDate.value.isNotBlank())
    campos.add(selectedTime.value.isNotBlank())
    // HOME and HOTEL each add one field to the count on top of the three that always count.
    // Example: HOME with a name, no date, the default time and no address gives [true, false,
    // true, false], so progress is 2/4 = 0.5.
    if (currentModality == Modality.HOME) {
        campos.add(visitAddress.isNotBlank())
    }
    if (currentModality == Modality.HOTEL) {
        campos.add(hotelNombre.value.isNotBlank())
    }
    // Example: CLINIC with only a name and the default time gives 2/3 ≈ 0.67 for the header bar.
    val progreso = if (campos.isEmpty()) 0f else campos.count { it }.toFloat() / campos.size.toFloat()

    // Rebuilt on every recomposition, so the preview always matches the inputs. This exact string
    // is what submitAppointment is given.
    val mensajeFormateado = buildString {
        append(
            when (currentModality) {
                Modality.HOTEL -> "SOLICITUD DE CITA EN HOTEL (por confirmar)\n"
                Modality.HOME -> "SOLICITUD DE CITA A DOMICILIO (por confirmar)\n"
                Modality.CLINIC -> "SOLICITUD DE CITA EN CONSULTORIO (por confirmar)\n"
            },
        )
        append("Hola, te escribo desde MiDoc Playa. Quisiera agendar una consulta:\n")
        append(ConsultorioLogica.lineasPaciente(patientName, age.value))
        append("• Modalidad: ${currentModality.displayName}\n")
        // Only non-blank parts are joined. A time alone gives "11:00 hrs", and a date plus time
        // gives "<date>, 11:00 hrs". If both are blank the line is left out.
        val fechaHora = listOfNotNull(
            preferredDate.value.ifBlank { null },
            selectedTime.value.ifBlank { null }?.let { "$it hrs" },
        ).joinToString(", ")
        if (fechaHora.isNotBlank()) {
            append("• Fecha y hora preferida: $fechaHora\n")
        }
        if (currentModality == Modality.HOME) {
            if (visitAddress.isNotBlank()) append("• Dirección de visita: $visitAddress\n")
            // The Maps link is added only once a point has been pinned. The same rule applies in
            // HOTEL mode below.
            if (puntoVisita.value.pin) append("• Punto en Google Maps: ${enlaceGoogleMaps(puntoVisita.value.lat, puntoVisita.value.lng)}\n")
            if (referencias.value.isNotBlank()) append("• Referencias: ${referencias.value}\n")
        }
        if (currentModality == Modality.HOTEL) {
            // Trimmed parts are joined and blanks dropped. Hotel "Mar" with room "204" gives "Mar,
            // habitación 204"; a room alone gives "habitación 204".
            val hotelInfo = listOfNotNull(
                hotelNombre.value.trim().ifBlank { null },
                habitacion.value.trim().ifBlank { null }?.let { "habitación $it" },
            ).joinToString(", ")
            if (hotelInfo.isNotBlank()) {
                append("• Hotel: $hotelInfo\n")
            }
            if (puntoVisita.value.pin) append("• Punto en Google Maps: ${enlaceGoogleMaps(puntoVisita.value.lat, puntoVisita.value.lng)}\n")
        }
        if (symptoms.value.isNotBlank()) {
            append("• Motivo: ${symptoms.value}\n")
        }
        // This closing line and question are appended in every modality, with no trailing newline.
        append("• Respaldado por causa social Fundación Cree en Ti\n¿Tienes disponibilidad?")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TealBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The !! throws at composition if FORMULARIO_CITA has no variante. The header's footer
        // slot draws the progress computed above.
        EncabezadoVerde(
            variante = PantallaEncabezado.FORMULARIO_CITA.variante!!,
            titulo = stringResource(R.string.agendar_con),
            subtitulo = stringResource(R.string.form_listo),
            onBack = onBack,
            pie = { BarraProgresoVerde(progreso) },
        )

        // weight(1f) lets this scrolling area take the height left between the header and the
        // bottom button bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the modalities the doctor offers get a card. If there is a single card, it
                // fills the row through its weight.
                if (doctor.offersClinic) {
                    ModalitySwitchCard(
                        title = stringResource(R.string.en_consultorio),
                        price = precioMXN(doctor.priceClinic),
                        isSelected = currentModality == Modality.CLINIC,
                        onClick = { currentModality = Modality.CLINIC },
                        modifier = Modifier.weight(1f),
                    )
                }
                if (doctor.priceHome != null) {
                    ModalitySwitchCard(
                        title = stringResource(R.string.a_domicilio),
                        price = precioMXN(doctor.priceHome),
                        isSelected = currentModality == Modality.HOME,
                        onClick = { currentModality = Modality.HOME },
                        modifier = Modifier.weight(1f),
                    )
                    // The hotel tile uses the home price, because a hotel visit is priced the same
                    // as a home visit here.
                    ModalitySwitchCard(
                        title = stringResource(R.string.en_hotel),
                        price = precioMXN(doctor.priceHome),
                        isSelected = currentModality == Modality.HOTEL,
                        onClick = { currentModality = Modality.HOTEL },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            Text(stringResource(R.string.especialista_seleccionado), fontSize = 13.sp, color = GrayText, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(6.dp))
            // This summary card follows currentModality, so it updates as soon as a tile is
            // tapped.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, LightGrayBorder),
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(doctor.name, color = DarkBlueText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(currentModality.displayName, color = GrayText, fontSize = 12.sp)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(stringResource(R.string.form_datos_paciente), fontSize = 13.sp, color = GrayText, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(6.dp))
            // Editing the name clears the validation error right away; it only returns on the next
            // send attempt.
            OutlinedTextField(
                value = patientName,
                onValueChange = {
                    patientName = it
                    nombreError.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nombre del paciente") },
                placeholder = { Text("Nombre y apellido") },
                supportingText = if (nombreError.value) {
                    { Text("Escribe el nombre completo del paciente") }
                } else {
                    null
                },
                isError = nombreError.value,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = TealPrimary,
                    unfocusedBorderColor = LightGrayBorder,
                ),
            )
            Spacer(modifier = Modifier.height(10.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = age.value,
                    onValueChange = { age.value = it.filter { c -> c.isDigit() }.take(3) },
                    modifier = Modifier.weight(0.45f),
                    label = { Text("Edad") },
                    placeholder = { Text("Años") },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = TealPrimary,
                        unfocusedBorderColor = LightGrayBorder,
                    ),
                )
                Box(modifier = Modifier.weight(0.55f)) {
                    // This field is display-only. onValueChange ignores input, and the date
                    // arrives only through the dialog.
                    OutlinedTextField(
                        value = preferredDate.value,
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Fecha") },
                        placeholder = { Text("Elegir fecha") },
                        trailingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White,
                            focusedBorderColor = TealPrimary,
                            unfocusedBorderColor = LightGrayBorder,
                        ),
                    )
                    // Transparent overlay so a tap anywhere on the field opens the calendar.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clickable { mostrarCalendario.value = true },
                    )
                }
            }
            // Dismissing or cancelling only hides the dialog, so preferredDate keeps its previous
            // value.
            if (mostrarCalendario.value) {
                DatePickerDialog(
                    onDismissRequest = { mostrarCalendario.value = false },
                    confirmButton = { DatePickerConfirmButton(estadoFecha, preferredDate, mostrarCalendario) },
                    dismissButton = {
                        TextButton(onClick = { mostrarCalendario.value = false }) {
                            Text("Cancelar")
                        }
                    },
                ) {
                    DatePicker(state = estadoFecha)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text("Horario de preferencia", fontSize = 13.sp, color = GrayText, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping the chip that is already selected keeps it selected. The time can never
                // be cleared, unlike a colonia chip.
                for (hora in horarios) {
                    val seleccionado = selectedTime.value == hora
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .microPresion()
                            .clickable { selectedTime.value = hora },
                        shape = RoundedCornerShape(10.dp),
                        color = if (seleccionado) TealPrimary else Color.White,
                        border = BorderStroke(1.dp, if (seleccionado) TealPrimary else LightGrayBorder),
                    ) {
                        Text(
                            hora,
                            modifier = Modifier.padding(vertical = 10.dp),
                            color = if (seleccionado) Color.White else DarkBlueText,
                            fontSize = 13.sp,
                            fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // The hotel fields show only in HOTEL mode. Their values stay in state when the user
            // switches modality, and HOTEL-only message lines are added only while HOTEL is
            // selected.
            if (currentModality == Modality.HOTEL) {
                Spacer(modifier = Modifier.height(18.dp))
                OutlinedTextField(
                    value = hotelNombre.value,
                    onValueChange = { hotelNombre.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Hotel") },
                    placeholder = { Text("Nombre del hotel") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = TealPrimary,
                        unfocusedBorderColor = LightGrayBorder,
                    ),
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = habitacion.value,
                    onValueChange = { habitacion.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Habitación") },
                    placeholder = { Text("Número de habitación") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = TealPrimary,
                        unfocusedBorderColor = LightGrayBorder,
                    ),
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    stringResource(R.string.form_hotel_ayuda),
                    fontSize = 12.sp,
                    color = GrayText,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // In hotel mode, the map pick only updates puntoVisita. It does not copy calle or
                // colonia into the text fields, which are hidden here.
                SelectorUbicacionVisita(
                    punto = puntoVisita.value,
                    onChange = { puntoVisita.value = it },
                )
            }

            if (currentModality == Modality.HOME) {
                Spacer(modifier = Modifier.height(18.dp))
                // The pin's non-blank calle and colonia are copied into the editable fields, so
                // the user can correct them. A blank value from the pin leaves the typed text
                // alone.
                SelectorUbicacionVisita(
                    punto = puntoVisita.value,
                    onChange = {
                        puntoVisita.value = it
                        if (it.calle.isNotBlank()) {
                            calleVisita.value = it.calle
                        }
                        if (it.colonia.isNotBlank()) {
                            colonia.value = it.colonia
                        }
                    },
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = calleVisita.value,
                    onValueChange = { calleVisita.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Calle y número") },
                    placeholder = { Text("Calle, número y cruces") },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = TealPrimary,
                        unfocusedBorderColor = LightGrayBorder,
                    ),
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(stringResource(R.string.form_colonia), fontSize = 13.sp, color = GrayText, fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.height(8.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (col in colonias) {
                        val seleccionado = colonia.value == col
                        Surface(
                            modifier = Modifier
                                .minimumInteractiveComponentSize()
                                .clickable {
                                    // Tapping the selected chip clears the colonia. Typing a name
                                    // that matches a chip into the free field below also shows
                                    // that chip as selected, because both share one state.
                                    colonia.value = if (seleccionado) "" else col
                                },
                            shape = RoundedCornerShape(16.dp),
                            color = if (seleccionado) TealLight else Color.White,
                            border = BorderStroke(1.dp, if (seleccionado) TealPrimary else LightGrayBorder),
                        ) {
                            Text(
                                col,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = if (seleccionado) TealDark else DarkBlueText,
                                fontSize = 12.sp,
                                fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                // This free field shares state with the chips, so picking a chip fills it and
                // typing replaces the chip choice.
                OutlinedTextField(
                    value = colonia.value,
                    onValueChange = { colonia.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Colonia") },
                    placeholder = { Text("Otra colonia") },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = TealPrimary,
                        unfocusedBorderColor = LightGrayBorder,
                    ),
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = referencias.value,
                    onValueChange = { referencias.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Referencias") },
                    placeholder = { Text("Color de la casa, entre calles…") },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = TealPrimary,
                        unfocusedBorderColor = LightGrayBorder,
                    ),
                )
            }

            Spacer(modifier = Modifier.height(18.dp))
            // The reason for the visit is optional. It is added to the message as "Motivo" only
            // when it is not blank.
            OutlinedTextField(
                value = symptoms.value,
                onValueChange = { symptoms.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp),
                label = { Text("Motivo de la consulta") },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = TealPrimary,
                    unfocusedBorderColor = LightGrayBorder,
                ),
            )

            Spacer(modifier = Modifier.height(18.dp))
            Text(stringResource(R.string.chat_vista_solicitud), fontSize = 13.sp, color = DarkBlueText, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = TealLight),
                border = BorderStroke(1.dp, LightGrayBorder),
            ) {
                Text(
                    mensajeFormateado,
                    modifier = Modifier.padding(14.dp),
                    color = TealDark,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }

            // Signing in from this card changes sesion, which hides the card and lets the prefill
            // effect fill the name.
            if (sesion == null) {
                Spacer(modifier = Modifier.height(20.dp))
                TarjetaAcceso(
                    onEntrarConGoogle = onEntrarConGoogle,
                    kicker = stringResource(R.string.acceso_kicker),
                    titulo = stringResource(R.string.form_necesita_cuenta_cita),
                    bajada = stringResource(R.string.acceso_bajada),
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shadowElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // The checkbox writes straight into consentimiento, which enables or disables the
                // send button below.
                CasillaConsentimiento(consentimiento.value, { consentimiento.value = it })
                if (errorEnvio.value) {
                    Text(
                        stringResource(R.string.aviso_envio_fallo),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = EmergencyRed,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                // The callback is copied into a local value before enviarCon is cleared. The
                // continue lambda can then still call it after the state goes null.
                val alElegir = enviarCon.value
                if (alElegir != null) {
                    // Closing the selector discards the pending callback, so the send does not
                    // continue. Continuing clears the callback first and then passes the chosen
                    // option to it.
                    SelectorConsultaPara(
                        null,
                        onContinuar = { cp ->
                            enviarCon.value = null
                            alElegir(cp)
                        },
                        onCerrar = { enviarCon.value = null },
                    )
                }
                // The button is enabled only with consent given and no send running. The checks
                // run in this order: session, name, saving the name, hotel, home pin, home street.
                // The first one that fails shows feedback and returns before anything is launched.
                Button(
                    onClick = {
                        if (sesion == null) {
                            Toast.makeText(context, R.string.form_necesita_cuenta_cita, Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (!ConsultorioLogica.nombreValido(patientName)) {
                            nombreError.value = true
                            return@Button
                        }
                        if (sesion != null && !ConsultorioLogica.nombreValido(sesion?.nombre ?: "")) {
                            PacientesRepository.guardarNombre(patientName)
                        }
                        if (currentModality == Modality.HOTEL && hotelNombre.value.isBlank()) {
                            Toast.makeText(context, R.string.aviso_escribe_hotel, Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (currentModality == Modality.HOME && !puntoVisita.value.pin) {
                            Toast.makeText(context, R.string.aviso_marca_punto_visita, Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (currentModality == Modality.HOME && calleVisita.value.isBlank() && puntoVisita.value.direccion.isBlank()) {
                            Toast.makeText(context, R.string.aviso_escribe_calle_visita, Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        scope.launch {
                            // The message is the text shown in the preview.
                            submitAppointment(
                                mensajeFormateado, doctor, visitAddress, onSubmitSuccess, enviando, errorEnvio,
                                nombreEstado, preferredDate, selectedTime, modalidadEstado, enviarCon, age, symptoms,
                                hotelNombre, habitacion, referencias, puntoVisita, consentimiento, scope,
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .height(52.dp)
                        .microPresion(0.98f),
                    enabled = consentimiento.value && !enviando.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TealPrimary),
                ) {
                    // The error flag is passed in so the button content can reflect a failed send.
                    AppointmentSendButtonContent(errorEnvio.value)
                }
            }
        }
    }
}

/**
 * Draws a fixed-height (58 dp) tile with a title and a price. When selected, its colours switch to
 * white text on TealPrimary and it gains 3 dp elevation. The caller supplies the weight through
 * modifier, and the tile only reports taps through onClick; the selection state stays with the
 * caller.
 */
@Composable
fun ModalitySwitchCard(
    title: String,
    price: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .height(58.dp)
            .microPresion()
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) TealPrimary else Color.White,
        ),
        border = BorderStroke(1.5.dp, if (isSelected) TealPrimary else LightGrayBorder),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isSelected) 3.dp else 0.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                color = if (isSelected) Color.White else DarkBlueText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                price,
                color = if (isSelected) Color.White.copy(alpha = 0.95f) else TealPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
