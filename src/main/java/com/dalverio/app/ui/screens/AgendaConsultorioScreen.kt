/*
 * Shows a clinic's appointment agenda and lets staff filter it, change an appointment's status and
 * open scheduling sheets. AgendaConsultorioScreen reads appointments, the inbox and the profile
 * from DatosConsultorio, or takes preview appointments instead. It narrows the appointments first
 * by a date range from ConsultorioLogica.rangoFiltro, then by a status pill, and lists them
 * grouped by day in the clinic time zone. Status buttons in AccionesCita only open a confirmation
 * dialog, and its OK button runs the local accion, which calls CitasRepository and tracks
 * in-flight ids. The patient search replaces the agenda while open, and the scheduling sheets,
 * date picker and confirmation dialog are drawn over whichever of the two is shown.
 */
package com.dalverio.app.ui.screens

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.data.Cita
import com.dalverio.app.data.CitasRepository
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.DatosConsultorio
import com.dalverio.app.model.HorarioBloque
import com.dalverio.app.ui.components.CirculoAccion
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.components.MedidasConsultorio
import com.dalverio.app.ui.components.TiraDias
import com.dalverio.app.ui.components.nombrePacienteVisible
import com.dalverio.app.ui.navigation.EncabezadoLogica
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.CardBackground
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.FondoSuave
import com.dalverio.app.ui.theme.DalveRioTheme
import com.dalverio.app.ui.theme.TealPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Zona horaria del consultorio: las fechas de la agenda se muestran y agrupan en ella. */
private val zonaConsultorio: TimeZone = TimeZone.getTimeZone("America/Cancun")

/**
 * Builds a new formatter on each call, using the device's default locale and, unless another zone
 * is passed, the clinic zone. Because it is not lenient, parsing rejects out-of-range fields
 * instead of rolling them over into the next field.
 */
internal fun formato(patron: String, zona: TimeZone = zonaConsultorio): SimpleDateFormat {
    val f = SimpleDateFormat(patron, Locale.getDefault())
    f.timeZone = zona
    f.isLenient = false
    return f
}

/** Etiqueta de la pastilla de cada estado; las dos cancelaciones comparten la suya. */
private val ConsultorioLogica.EstadoCitaVisible.labelRes: Int
    get() = when (this) {
        ConsultorioLogica.EstadoCitaVisible.POR_APROBAR -> R.string.cal_filtro_por_aprobar
        ConsultorioLogica.EstadoCitaVisible.AGENDADA -> R.string.cal_filtro_agendadas
        ConsultorioLogica.EstadoCitaVisible.ATENDIDA -> R.string.cal_estado_atendida
        ConsultorioLogica.EstadoCitaVisible.NO_ASISTIO -> R.string.cal_no_asistio
        // Both cancellation states map to the same resource, and the status filter below relies on
        // that to let the single cancelled pill match either one.
        ConsultorioLogica.EstadoCitaVisible.CANCELADA_MEDICO,
        ConsultorioLogica.EstadoCitaVisible.CANCELADA_PACIENTE -> R.string.agenda_filtro_canceladas
    }

/**
 * Agenda del consultorio. Se lee en vivo desde [DatosConsultorio]; [previewCitas]
 * sustituye las citas leídas (vistas previas).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgendaConsultorioScreen(
    consultorioId: String,
    onIrChat: (Cita) -> Unit,
    previewCitas: List<Cita>? = null,
) {
    // The three live sources are collected separately, so a change in any one of them recomposes
    // the screen.
    val citasEnVivo by DatosConsultorio.citas.collectAsState()
    val bandejaEnVivo by DatosConsultorio.bandeja.collectAsState()
    val fichaEnVivo by DatosConsultorio.ficha.collectAsState()
    // A preview list replaces only the appointments; the inbox and the profile are still read
    // live.
    val citas = previewCitas ?: citasEnVivo.datos
    val bandeja = bandejaEnVivo.datos
    // The working hours come from the first profile entry and are empty when no profile has loaded
    // yet.
    val horario = fichaEnVivo.datos.firstOrNull()?.horario ?: emptyList<HorarioBloque>()
    // With preview data, loading and error are forced to false so the list always renders.
    val cargando = previewCitas == null && citasEnVivo.cargando
    val error = previewCitas == null && citasEnVivo.error

    var errorAccion by remember { mutableStateOf(false) }
    // Keyed by consultorioId, so switching clinics resets these values, while a configuration
    // change keeps them.
    var abriendoBuscador by rememberSaveable(consultorioId) { mutableStateOf(false) }
    // Only the id is saved. The conversation is looked up again in the live inbox on every
    // composition, and if it disappears the scheduling sheet is no longer drawn.
    var conversacionId by rememberSaveable(consultorioId) { mutableStateOf<String?>(null) }
    val conversacionParaAgendar = bandeja.firstOrNull { it.id == conversacionId }
    // Same lookup pattern as the conversation: if the appointment leaves the list, citaAgendando
    // becomes null and its sheet closes.
    var citaAgendandoId by rememberSaveable(consultorioId) { mutableStateOf<String?>(null) }
    val citaAgendando = citas.firstOrNull { it.id == citaAgendandoId }
    // Plain remember, so an open confirmation dialog is lost if the activity is recreated.
    var citaPorCancelar by remember { mutableStateOf<Cita?>(null) }
    // Only a default value: the status chosen in AccionesCita overwrites it before the dialog
    // opens.
    var estadoPorConfirmar by remember { mutableStateOf("cancelada_medico") }
    // Citas con un cambio de estado en curso: se bloquean sus acciones para no enviarlo dos veces.
    var ocupadasIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // The day filter and the chosen date are saved across recreation but are not keyed by clinic.
    var filtroDia by rememberSaveable { mutableStateOf(ConsultorioLogica.FiltroDia.HOY) }
    var fechaElegidaMs by rememberSaveable { mutableStateOf<Long?>(null) }
    var mostrarFiltroFecha by remember { mutableStateOf(false) }
    // A null value means no status filter, which is the "all" pill.
    var estadoFiltrado by rememberSaveable { mutableStateOf<ConsultorioLogica.EstadoCitaVisible?>(null) }

    // Cambia el estado de la cita en el servidor; al confirmarse, cierra el diálogo de confirmación.
    fun accion(cita: Cita, estado: String) {
        // A second tap while the same appointment's request is still running is ignored.
        if (cita.id in ocupadasIds) return
        // Any error left from an earlier attempt is cleared before the new request starts.
        errorAccion = false
        ocupadasIds = ocupadasIds + cita.id
        // When the repository reports back, the id leaves the in-flight set either way. On failure
        // the dialog stays open with the error, and on success it closes.
        CitasRepository.cambiarEstadoConsultorio(cita.id, estado) { ok ->
            ocupadasIds = ocupadasIds - cita.id
            errorAccion = !ok
            if (ok) citaPorCancelar = null
        }
    }

    // Read on every composition, so the rolling window and the header follow the clock only when
    // something recomposes.
    val ahora = System.currentTimeMillis()
    // A null range is treated throughout as the upcoming view, with no fixed day.
    val rango = ConsultorioLogica.rangoFiltro(filtroDia, ahora, fechaElegidaMs, zonaConsultorio)

    // Citas del rango de fechas, antes del filtro por estado: sobre ellas se cuentan las citas
    // del encabezado y las que están por aprobar.
    val citasFecha = citas.filter { cita ->
        if (rango == null) cita.fin.time >= ahora - 24 * 60 * 60_000L
        else cita.inicio.time >= rango.first && cita.inicio.time < rango.second
    }
    // The cancelled pill stands for cancellations by either side.
    val citasFiltradas = citasFecha.filter { estadoFiltrado == null ||
        ConsultorioLogica.estadoCitaVisible(it.estado).let { v -> v == estadoFiltrado || v.labelRes == estadoFiltrado?.labelRes }
    }
    // Sorting by start time here means each day group lists its appointments earliest first.
    val citasADisplay = citasFiltradas.sortedBy { it.inicio.time }
    // This is counted over citasFecha, not citasFiltradas, so the pending badge keeps its number
    // while another status filter is selected.
    val porAprobarCount = citasFecha.count {
        // Uses the same state mapping as the pills, so the badge counts exactly what the pending
        // pill would show.
        ConsultorioLogica.estadoCitaVisible(it.estado) == ConsultorioLogica.EstadoCitaVisible.POR_APROBAR
    }

    // The search screen takes the place of the whole agenda. The sheets and dialogs further down
    // sit outside this if/else, so a sheet opened from the search still shows once the search has
    // closed.
    if (abriendoBuscador) {
        // Choosing a conversation saves its id and closes the search in the same step, so the
        // scheduling sheet appears over the agenda.
        BuscadorPacientes(
            bandeja = bandeja,
            citas = citas,
            error = bandejaEnVivo.error,
            onReintentar = { DatosConsultorio.reintentar() },
            onAgendar = { conv ->
                conversacionId = conv.id
                abriendoBuscador = false
            },
            onCerrar = { abriendoBuscador = false },
        )
    } else {
        // Layout from top to bottom: the green header, the day strip, the scrolling list (which
        // takes the remaining height) and the fixed bottom button.
        Column(
            Modifier
                .fillMaxSize()
                .background(FondoSuave),
        ) {
            val locale = Locale.getDefault()
            // The key is the range start, or the current minute number when there is no range. The
            // header text is therefore rebuilt when the selected day changes, or at most once a
            // minute in the upcoming view.
            val fechaTextoEncabezado = remember(rango?.first ?: (ahora / 60_000), locale) {
                // getBestDateTimePattern orders the weekday, day and month skeleton as the locale
                // expects, instead of hard-coding one order.
                val patron = DateFormat.getBestDateTimePattern(locale, "EEEEdMMMM")
                val df = SimpleDateFormat(patron, locale).apply {
                    timeZone = zonaConsultorio
                }
                // Without a range, the header shows today's date as seen in the clinic zone.
                val s = df.format(Date(rango?.first ?: ahora))
                s.replaceFirstChar { it.titlecase(locale) }
            }
            // The count is left out (null) while loading or after an error, so the header never
            // shows a misleading zero.
            val conteoEncabezado = if (!cargando && !error) {
                // The count is taken over the date-filtered list, so picking a status pill does
                // not change the header's number.
                pluralStringResource(R.plurals.enc_citas_conteo, citasFecha.size, citasFecha.size)
            } else {
                null
            }
            // The !! requires CITAS_MEDICO to have a variante; a null value there throws at
            // composition.
            EncabezadoVerde(
                PantallaEncabezado.CITAS_MEDICO.variante!!,
                stringResource(R.string.nav_medico_citas),
                subtitulo = EncabezadoLogica.subtituloCitas(fechaTextoEncabezado, conteoEncabezado),
                acciones = {
                    CirculoAccion(
                        Icons.Outlined.CalendarMonth,
                        stringResource(R.string.cal_elegir_dia),
                        { mostrarFiltroFecha = true },
                    )
                },
            )
            // The strip is built around the selected range's start, or around now when there is no
            // range.
            val dias = ConsultorioLogica.diasLunesASabado(
                rango?.first ?: ahora,
                zonaConsultorio,
            )
            // Built from every appointment, not only the filtered ones, so a day is marked as
            // having appointments whatever filter is active.
            val diasConCita = citas.map { ConsultorioLogica.inicioDia(it.inicio.time, zonaConsultorio) }.toSet()
            // Tapping a day switches the day filter to the explicit-date mode with that day's
            // timestamp, and the selected range start is passed in to highlight it.
            TiraDias(dias, rango?.first, zonaConsultorio, diasConCita, true) { ms ->
                fechaElegidaMs = ms
                filtroDia = ConsultorioLogica.FiltroDia.FECHA
            }

            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(MedidasConsultorio.margen, 12.dp),
                verticalArrangement = Arrangement.spacedBy(MedidasConsultorio.espacio),
            ) {
                // Fixed keys keep the filter row and the message items stable as the list changes.
                item(key = "filtros") {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // "All" always clears the status filter. Each other pill toggles: tapping
                        // the pill already selected clears the filter back to all.
                        AgendaMedicoPiezas.PastillaFiltro(
                            etiqueta = stringResource(R.string.agenda_filtro_todas),
                            seleccionado = estadoFiltrado == null,
                            onClick = { estadoFiltrado = null },
                        )
                        AgendaMedicoPiezas.PastillaFiltro(
                            etiqueta = stringResource(ConsultorioLogica.EstadoCitaVisible.AGENDADA.labelRes),
                            seleccionado = estadoFiltrado == ConsultorioLogica.EstadoCitaVisible.AGENDADA,
                            onClick = {
                                estadoFiltrado =
                                    if (estadoFiltrado == ConsultorioLogica.EstadoCitaVisible.AGENDADA) {
                                        null
                                    } else {
                                        ConsultorioLogica.EstadoCitaVisible.AGENDADA
                                    }
                            },
                        )
                        AgendaMedicoPiezas.PastillaFiltro(
                            etiqueta = stringResource(ConsultorioLogica.EstadoCitaVisible.ATENDIDA.labelRes),
                            seleccionado = estadoFiltrado == ConsultorioLogica.EstadoCitaVisible.ATENDIDA,
                            onClick = {
                                estadoFiltrado =
                                    if (estadoFiltrado == ConsultorioLogica.EstadoCitaVisible.ATENDIDA) {
                                        null
                                    } else {
                                        ConsultorioLogica.EstadoCitaVisible.ATENDIDA
                                    }
                            },
                        )
                        // This single pill stands for both kinds of cancellation through the
                        // shared label check in the status filter.
                        AgendaMedicoPiezas.PastillaFiltro(
                            etiqueta = stringResource(ConsultorioLogica.EstadoCitaVisible.CANCELADA_MEDICO.labelRes),
                            seleccionado = estadoFiltrado == ConsultorioLogica.EstadoCitaVisible.CANCELADA_MEDICO,
                            onClick = {
                                estadoFiltrado =
                                    if (estadoFiltrado == ConsultorioLogica.EstadoCitaVisible.CANCELADA_MEDICO) {
                                        null
                                    } else {
                                        ConsultorioLogica.EstadoCitaVisible.CANCELADA_MEDICO
                                    }
                            },
                        )
                        // The pending count is added to the label only when it is above zero. For
                        // example, with 3 pending appointments the pill reads its label followed
                        // by "(3)" and is drawn as an alert.
                        AgendaMedicoPiezas.PastillaFiltro(
                            etiqueta = if (porAprobarCount > 0) "${stringResource(ConsultorioLogica.EstadoCitaVisible.POR_APROBAR.labelRes)} ($porAprobarCount)" else stringResource(ConsultorioLogica.EstadoCitaVisible.POR_APROBAR.labelRes),
                            seleccionado = estadoFiltrado == ConsultorioLogica.EstadoCitaVisible.POR_APROBAR,
                            alerta = porAprobarCount > 0,
                            onClick = {
                                estadoFiltrado =
                                    if (estadoFiltrado == ConsultorioLogica.EstadoCitaVisible.POR_APROBAR) {
                                        null
                                    } else {
                                        ConsultorioLogica.EstadoCitaVisible.POR_APROBAR
                                    }
                            },
                        )
                    }
                }
                // The error from a failed status change stays in the list until the next action
                // starts, even after the dialog has been dismissed.
                if (errorAccion) {
                    item(key = "error-accion") {
                        Text(
                            stringResource(R.string.aud_error_guardar),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                when {
                    // The order of these checks matters: a read error is shown before the loading
                    // state, and both are shown before the empty-list message.
                    error ->
                        item(key = "error-lectura") {
                            Text(
                                stringResource(R.string.notif_error_cargar),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    cargando ->
                        item(key = "cargando") {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator()
                                Spacer(Modifier.width(MedidasConsultorio.espacio))
                                Text(stringResource(R.string.rep_cargando))
                            }
                        }
                    // An empty result gets a different message in the upcoming view than on a
                    // specific date.
                    citasADisplay.isEmpty() ->
                        item(key = "sin-citas") {
                            Text(
                                stringResource(
                                    if (rango == null) R.string.cita_sin_proximas else R.string.cita_sin_en_fecha,
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    else -> {
                        // One header item per day is followed by that day's appointment cards. Day
                        // keys get a "dia-" prefix, while the cards use their appointment ids as
                        // keys.
                        for ((dia, delDia) in ConsultorioLogica.agruparPorDia(citasADisplay, zonaConsultorio)) {
                            item(key = "dia-$dia") {
                                // The day heading is formatted from the first appointment in the
                                // group, in the clinic zone. The quoted 'de' is a literal, so it
                                // appears in every locale.
                                Text(
                                    text = formato("EEEE, d 'de' MMM").format(delDia.first().inicio)
                                        .replaceFirstChar { it.uppercase() },
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                                )
                            }
                            items(delDia, key = { it.id }) { cita ->
                                Surface(shape = RoundedCornerShape(16.dp), color = CardBackground) {
                                    Column(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(MedidasConsultorio.margen),
                                        verticalArrangement = Arrangement.spacedBy(MedidasConsultorio.espacio),
                                    ) {
                                        Text(nombrePacienteVisible(cita.pacienteNombre), fontWeight = FontWeight.SemiBold)
                                        // The start time is shown in the clinic zone, not the
                                        // device's zone.
                                        Text(formato("HH:mm").format(cita.inicio), style = MaterialTheme.typography.bodySmall)
                                        // In order: rescheduling opens the existing-appointment
                                        // sheet, a status choice opens the confirmation dialog,
                                        // postponing goes to the chat, and the buttons are
                                        // disabled while that appointment has a request running.
                                        AccionesCita(
                                            cita,
                                            { citaAgendandoId = cita.id },
                                            { estado ->
                                                estadoPorConfirmar = estado
                                                // Setting the appointment last opens the dialog,
                                                // which then already has the chosen status for its
                                                // message.
                                                citaPorCancelar = cita
                                            },
                                            { onIrChat(cita) },
                                            cita.id in ocupadasIds,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Stays pinned below the list and opens the patient search, which is the starting
            // point for scheduling a new consultation.
            Surface(color = CardBackground, tonalElevation = 2.dp) {
                Button(
                    onClick = { abriendoBuscador = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(MedidasConsultorio.margen, 12.dp)
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TealPrimary, contentColor = CardBackground),
                    contentPadding = PaddingValues(20.dp, 14.dp),
                ) {
                    Text(stringResource(R.string.cita_agendar_consulta), fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // Hoja de agendar desde una conversación del buscador; al agendar, la lista salta al día elegido.
    conversacionParaAgendar?.let { conv ->
        HojaAgendar(
            conv,
            null,
            citas,
            horario,
            { ms ->
                fechaElegidaMs = ConsultorioLogica.inicioDia(ms, zonaConsultorio)
                // Switching to the explicit-date mode with the start of the scheduled day makes
                // the range cover that whole day in the clinic zone.
                filtroDia = ConsultorioLogica.FiltroDia.FECHA
                // The status filter is cleared so the newly scheduled appointment is not hidden by
                // a pill chosen earlier.
                estadoFiltrado = null
            },
            { conversacionId = null },
        )
    }
    // Hoja de agendar para una cita ya existente.
    citaAgendando?.let { cita ->
        HojaAgendar(null, cita, citas, horario) { citaAgendandoId = null }
    }

    // Because the picker state is created inside this branch, the picker starts again each time it
    // opens.
    if (mostrarFiltroFecha) {
        val pickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { mostrarFiltroFecha = false },
            confirmButton = {
                TextButton(onClick = {
                    val ms = pickerState.selectedDateMillis
                    if (ms != null) {
                        // El selector entrega la medianoche UTC del día; se toma ese día en la zona del consultorio.
                        val dia = formato("yyyy-MM-dd", TimeZone.getTimeZone("UTC")).format(Date(ms))
                        // The selected day D arrives as D at 00:00 UTC. Formatting that in UTC
                        // gives D's yyyy-MM-dd text, and parsing the text again in the clinic zone
                        // gives D at 00:00 clinic time. If parsing fails, the chosen date becomes
                        // null.
                        fechaElegidaMs = formato("yyyy-MM-dd").parse(dia)?.time
                        // The mode changes only when a day was selected; OK with no selection just
                        // closes the dialog.
                        filtroDia = ConsultorioLogica.FiltroDia.FECHA
                    }
                    mostrarFiltroFecha = false
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { mostrarFiltroFecha = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }

    // The dialog stays open while its request is running: dismissing it and its Cancel button are
    // both blocked until the repository reports back.
    citaPorCancelar?.let { cita ->
        AlertDialog(
            onDismissRequest = {
                if (cita.id !in ocupadasIds) citaPorCancelar = null
            },
            confirmButton = {
                TextButton(
                    onClick = { accion(cita, estadoPorConfirmar) },
                    enabled = cita.id !in ocupadasIds,
                ) {
                    // While the request runs, a small spinner replaces the OK label, and the
                    // disabled state prevents a second submission.
                    if (cita.id in ocupadasIds) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { citaPorCancelar = null },
                    enabled = cita.id !in ocupadasIds,
                ) { Text(stringResource(android.R.string.cancel)) }
            },
            text = {
                Column {
                    Text(nombrePacienteVisible(cita.pacienteNombre))
                    Text(formato("d MMM yyyy, HH:mm").format(cita.inicio))
                    // The message depends on the status waiting to be confirmed; any status other
                    // than attended or no-show shows the cancellation message.
                    Text(
                        stringResource(
                            when (estadoPorConfirmar) {
                                "atendida" -> R.string.aud_confirmar_atendida
                                "no_asistio" -> R.string.aud_confirmar_ausencia
                                else -> R.string.cal_confirmar_cancelar
                            },
                        ),
                    )
                    // Appears after a failed request, and the dialog stays open so the user can
                    // retry with the same OK button.
                    if (errorAccion) {
                        Text(stringResource(R.string.cal_error_red), color = EmergencyRed)
                    }
                }
            },
        )
    }
}

/**
 * Acciones de una cita. «Atendida», «No asistió» y «Cancelar» llaman a [accion] con el
 * estado nuevo; el botón principal y el menú solo aparecen en citas agendadas.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AccionesCita(
    cita: Cita,
    onAgendar: () -> Unit,
    accion: (String) -> Unit,
    onPosponer: () -> Unit,
    enviando: Boolean = false,
) {
    // Each card keeps its own menu state, so opening one card's menu does not affect the others.
    var mostrarMas by remember { mutableStateOf(false) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The attended button appears only when cita.agendada is true, like the overflow menu
        // below it.
        if (cita.agendada) {
            Button(
                onClick = { accion("atendida") },
                enabled = !enviando,
                colors = ButtonDefaults.buttonColors(containerColor = TealPrimary),
            ) { Text(stringResource(R.string.cita_marcar_atendida)) }
        }
        // The reschedule button is shown for every appointment, whatever its status, and is
        // disabled only while a request is running.
        OutlinedButton(onClick = onAgendar, enabled = !enviando) {
            Icon(Icons.Filled.Schedule, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.cal_reprogramar))
        }
        if (cita.agendada) {
            Box {
                // The menu can't be opened while a request for this appointment is running.
                IconButton(onClick = { mostrarMas = true }, enabled = !enviando) {
                    Icon(Icons.Filled.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = mostrarMas, onDismissRequest = { mostrarMas = false }) {
                    // This item calls onPosponer, which the screen wires to onIrChat.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.cita_posponer)) },
                        onClick = { mostrarMas = false; onPosponer() },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null) },
                    )
                    // Each menu item closes the menu first and then passes its status string up to
                    // the caller.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.cita_no_asistio)) },
                        onClick = { mostrarMas = false; accion("no_asistio") },
                        leadingIcon = { Icon(Icons.Filled.PersonOff, contentDescription = null) },
                    )
                    // Passes the doctor-side cancellation status; on this screen that opens the
                    // confirmation dialog rather than cancelling right away.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.cita_cancelar)) },
                        onClick = { mostrarMas = false; accion("cancelada_medico") },
                        leadingIcon = { Icon(Icons.Filled.Close, contentDescription = null) },
                    )
                }
            }
        }
    }
}

/**
 * Renders the screen with three fixed preview appointments, so nothing from the live sources is
 * needed for the list.
 */
@Preview
@Composable
private fun AgendaMedicoPreview() {
    // The base timestamp is element 2 of the day strip's list, and the appointments are placed at
    // hour offsets from it.
    val hoy = ConsultorioLogica.diasLunesASabado(System.currentTimeMillis(), zonaConsultorio)[2]
    DalveRioTheme {
        // With a base time B, the preview appointments start at B plus 10 h, B plus 12 h 30 min
        // (12 × 3,600,000 + 30 × 60,000 = 45,000,000 ms) and B plus 17 h.
        AgendaConsultorioScreen(
            consultorioId = "demo",
            onIrChat = {},
            previewCitas = listOf(
                Cita("c1", "d", "Dra. Ejemplo", "p1", Date(hoy + 10 * 3_600_000), 30, "consultorio", "", "", "agendada", "Paciente A"),
                Cita("c2", "d", "Dra. Ejemplo", "p2", Date(hoy + 12 * 3_600_000 + 30 * 60_000), 45, "consultorio", "", "", "agendada", "Paciente B"),
                Cita("c3", "d", "Dra. Ejemplo", "p3", Date(hoy + 17 * 3_600_000), 30, "domicilio", "Col. Centro", "", "atendida", "Paciente C"),
            ),
        )
    }
}
