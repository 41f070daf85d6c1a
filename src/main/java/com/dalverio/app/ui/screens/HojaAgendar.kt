/*
 * A Compose bottom sheet that books a new appointment for a conversation or moves an existing one,
 * together with the save routine it calls. HojaAgendar keeps the form in remembered state holders:
 * duration, modality, place, note, chosen day and chosen start. On every recomposition it
 * recomputes the offered days and free start times in zonaHoja from that state. Saving goes
 * through guardar, either directly or after the overlap dialog is confirmed. guardar writes the
 * repository's outcome back into the same holders: on success it reports the start and closes,
 * otherwise it sets the warning flag or an error string resource.
 */
package com.dalverio.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.data.AgendarLogica
import com.dalverio.app.data.Cita
import com.dalverio.app.data.CitaNueva
import com.dalverio.app.data.CitasRepository
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.Conversacion
import com.dalverio.app.data.ResultadoCita
import com.dalverio.app.data.SelectorDia
import com.dalverio.app.model.HorarioBloque
import com.dalverio.app.ui.components.BotonPrincipal
import com.dalverio.app.ui.components.FilaFiltros
import com.dalverio.app.ui.components.TiraDias
import com.dalverio.app.ui.components.nombrePacienteVisible
import com.dalverio.app.ui.components.textoConsultaPara
import com.dalverio.app.ui.theme.AvisoTexto
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.TextoSuave
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** Zona del consultorio: los días y las horas de la hoja se eligen en ella. */
private val zonaHoja: TimeZone = TimeZone.getTimeZone("America/Cancun")

/**
 * Hoja para agendar una cita a la [conversacion] o, con [inicial], reprogramarla. Con [horario]
 * ofrece los días que lo tienen y sus horas libres ([AgendarLogica]); sin horario, cualquier día
 * desde hoy y la hora por cuartos ([SelectorDia]). Un empalme con otra cita se confirma antes de
 * guardar. [onCreada] recibe el inicio guardado.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HojaAgendar(
    conversacion: Conversacion?,
    inicial: Cita?,
    citas: List<Cita>,
    horario: List<HorarioBloque>,
    onCreada: (Long) -> Unit = {},
    onCerrar: () -> Unit,
) {
    // The current instant is read again on each recomposition, so both the day list and the
    // filtering of past times move forward while the sheet stays open; hoy is the lower bound the
    // date picker uses.
    val ahora = System.currentTimeMillis()
    val hoy = ConsultorioLogica.inicioDia(ahora, zonaHoja)
    val conHorario = horario.isNotEmpty()
    // remember has no keys, so these defaults come from inicial only on first composition; a new
    // duration starts at 30 minutes.
    val duracion = remember { mutableIntStateOf(inicial?.duracionMin ?: 30) }
    // A stored modality outside CitaNueva.MODALIDADES is replaced by "consultorio" rather than
    // kept.
    val modalidad = remember { mutableStateOf(inicial?.modalidad?.takeIf { it in CitaNueva.MODALIDADES } ?: "consultorio") }
    val lugar = remember { mutableStateOf(inicial?.lugarTexto.orEmpty()) }
    val nota = remember { mutableStateOf(inicial?.notaPaciente.orEmpty()) }
    // guardando is set through the onGuardando lambda given to guardar; while true it blocks
    // dismissal, the cancel and save buttons, and a second guardar call.
    val guardando = remember { mutableStateOf(false) }
    // Holds a string resource id for the current error message, or null when none is shown.
    val error = remember { mutableStateOf<Int?>(null) }
    val cambioConsultaPara = remember { mutableStateOf(false) }
    val confirmarEmpalme = remember { mutableStateOf(false) }
    var eligiendoFecha by remember { mutableStateOf(false) }

    // With a schedule, the offered days are those diasConHorario derives from the blocks; without
    // one, seven days counted from now.
    val dias = if (conHorario) AgendarLogica.diasConHorario(horario, ahora, zonaHoja)
    else ConsultorioLogica.diasDesde(ahora, 7, zonaHoja)
    // Starts on the rescheduled appointment's own day, else the first offered day; with an empty
    // list it stays null and no times are offered.
    var dia by remember {
        mutableStateOf(inicial?.let { ConsultorioLogica.inicioDia(it.inicio.time, zonaHoja) } ?: dias.firstOrNull())
    }
    var inicio by remember { mutableStateOf(inicial?.inicio?.time) }
    // Copied into a plain val so the null check below smart-casts; a delegated var cannot be
    // smart-cast.
    val diaElegido = dia
    // Without a schedule, the code builds one candidate for every hour 0..23 and every entry of
    // SelectorDia.MINUTOS, giving 24 times that many per day, and keeps only future ones. With a
    // schedule, horasLibres receives the duration, the existing appointments and the edited
    // appointment's id.
    val horas = when {
        diaElegido == null -> emptyList()
        conHorario -> AgendarLogica.horasLibres(horario, diaElegido, zonaHoja, duracion.intValue, citas, ahora, inicial?.id)
        else -> (0..23).flatMap { h ->
            SelectorDia.MINUTOS.map { m ->
                Calendar.getInstance(zonaHoja).apply {
                    // Starting from the day's first instant means only hour and minute change;
                    // seconds and milliseconds stay as they were at the day start.
                    timeInMillis = diaElegido
                    set(Calendar.HOUR_OF_DAY, h)
                    set(Calendar.MINUTE, m)
                }.timeInMillis
            }
        }.filter { it > ahora }
    }.let { libres ->
        // Al reprogramar, la hora actual de la cita sigue disponible en su día.
        val actual = inicial?.inicio?.time?.takeIf { ConsultorioLogica.inicioDia(it, zonaHoja) == diaElegido }
        (libres + listOfNotNull(actual)).distinct().sorted()
    }
    // Una hora que ya no se ofrece (otro día u otra duración) deja de contar como elegida.
    val elegido = inicio?.takeIf { it in horas }
    // Overlap is only checked for a start that is still offered, passing the edited appointment's
    // id; it drives the warning text and whether saving opens the confirmation dialog first.
    val empalma = elegido != null && ConsultorioLogica.seEmpalma(citas, elegido, duracion.intValue, inicial?.id)

    // Bundles the current state for guardar; the guardando setter doubles as its onGuardando
    // callback.
    fun guardarAhora() = guardar(
        elegido, inicial, { guardando.value = it }, conversacion, guardando, lugar, nota, error,
        cambioConsultaPara, duracion, modalidad, onCerrar, onCreada,
    )

    // While a save is pending, a dismissal request does not call onCerrar, so the result still
    // reaches this sheet's state.
    ModalBottomSheet(
        onDismissRequest = { if (!guardando.value) onCerrar() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(
                    stringResource(if (inicial != null) R.string.cal_reprogramar else R.string.cita_agendar_consulta),
                    style = MaterialTheme.typography.titleLarge,
                )
                // With a conversation, the name comes from AgendarLogica.nombre with the generic
                // patient label as fallback; otherwise it comes from the appointment's patient
                // name.
                Text(
                    conversacion?.let { AgendarLogica.nombre(it, citas, stringResource(R.string.cal_paciente)) }
                        ?: nombrePacienteVisible(inicial?.pacienteNombre),
                    style = MaterialTheme.typography.bodyLarge,
                    color = TextoSuave,
                )
                (conversacion?.consultaPara ?: inicial?.consultaPara)?.let {
                    Text(textoConsultaPara(it), style = MaterialTheme.typography.bodyMedium, color = TextoSuave)
                }
            }
            // The chosen day is merged into the strip so that a day picked in the date dialog, or
            // the rescheduled day, still appears selected even when it is not among the offered
            // days.
            TiraDias((dias + listOfNotNull(dia)).distinct().sorted(), dia, zonaHoja, desplazable = true) { dia = it }
            TextButton(onClick = { eligiendoFecha = true }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(stringResource(R.string.cal_elegir_dia))
            }
            // Changing the duration recomputes horas, which can drop the chosen start if it no
            // longer fits.
            FilaFiltros(
                CitasRepository.DURACIONES.map { it to stringResource(R.string.agendar_duracion_min, it) },
                duracion.intValue,
                Modifier.padding(horizontal = 20.dp),
            ) { duracion.intValue = it }
            if (horas.isEmpty()) {
                Text(
                    stringResource(R.string.agendar_sin_horas),
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = TextoSuave,
                )
            } else {
                // Labels are HH:mm in the clinic zone; the selection shown is elegido, so a stale
                // inicio shows nothing selected.
                FilaFiltros(horas.map { it to formato("HH:mm", zonaHoja).format(Date(it)) }, elegido, Modifier.padding(horizontal = 20.dp)) {
                    inicio = it
                }
            }
            FilaFiltros(
                CitaNueva.MODALIDADES.map {
                    it to stringResource(
                        when (it) {
                            "domicilio" -> R.string.cal_domicilio
                            "hotel" -> R.string.cal_hotel
                            else -> R.string.cal_consultorio
                        },
                    )
                },
                modalidad.value,
                Modifier.padding(horizontal = 20.dp),
            ) { modalidad.value = it }
            // Lugar y nota aparecen al elegir la hora.
            AnimatedVisibility(visible = elegido != null) {
                // The place and note fields edit the same holders that guardar reads, and they
                // receive guardando as well.
                CamposAgendaColumna(lugar, nota, guardando)
            }
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (empalma) Text(stringResource(R.string.agendar_empalme), color = AvisoTexto)
                if (cambioConsultaPara.value) Text(stringResource(R.string.agendar_cambio_consulta_para), color = AvisoTexto)
                error.value?.let { Text(stringResource(it), color = EmergencyRed) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = onCerrar, enabled = !guardando.value) { Text(stringResource(R.string.btn_cancelar)) }
                    // Saving needs an offered start, no save in progress, a conversation or
                    // appointment, and at most 200 characters of place and 300 of note; an overlap
                    // first asks for confirmation.
                    BotonPrincipal(
                        texto = stringResource(if (guardando.value) R.string.cal_guardando else R.string.btn_guardar),
                        onClick = { if (empalma) confirmarEmpalme.value = true else guardarAhora() },
                        habilitado = elegido != null && !guardando.value && (conversacion != null || inicial != null) &&
                            lugar.value.length <= 200 && nota.value.length <= 300,
                    )
                }
            }
        }
    }

    // Picking a date only changes dia; inicio is kept, but it counts as chosen only if the same
    // instant is offered on the new day.
    if (eligiendoFecha) {
        // El selector trabaja en medianoche UTC; SelectorDia lo convierte al día del consultorio.
        val estado = rememberDatePickerState(
            initialSelectedDateMillis = dia?.let { SelectorDia.aSelector(it, zonaHoja) },
            selectableDates = object : SelectableDates {
                // Each UTC-midnight date is converted to the clinic day and checked against today
                // by SelectorDia.permitido; with a schedule, the lambda also requires a block on
                // that day.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    SelectorDia.permitido(SelectorDia.aDiaLocal(utcTimeMillis, zonaHoja), hoy, conHorario) {
                        AgendarLogica.tieneHorarioEnDia(horario, it, zonaHoja)
                    }
            },
        )
        DatePickerDialog(
            onDismissRequest = { eligiendoFecha = false },
            confirmButton = {
                TextButton(onClick = {
                    estado.selectedDateMillis?.let { dia = SelectorDia.aDiaLocal(it, zonaHoja) }
                    eligiendoFecha = false
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { eligiendoFecha = false }) { Text(stringResource(android.R.string.cancel)) }
            },
        ) { DatePicker(state = estado) }
    }

    // The overlap dialog's save button receives the same state holders plus the dialog flag, so
    // the confirmed save writes to the same state as a direct save.
    if (confirmarEmpalme.value) {
        AlertDialog(
            onDismissRequest = { confirmarEmpalme.value = false },
            confirmButton = {
                ContenidoAgendarGuardarBoton(
                    lugar, nota, elegido, inicial, duracion, { guardando.value = it }, modalidad, onCerrar,
                    conversacion, onCreada, confirmarEmpalme, guardando, error, cambioConsultaPara,
                )
            },
            dismissButton = { ContenidoAgendarEmpalmeBoton(confirmarEmpalme) },
            text = { Text(stringResource(R.string.agendar_empalme)) },
        )
    }
}

/**
 * Guarda la hoja: con [inicial] la reprograma ([CitasRepository.reprogramar]); si no, agenda una
 * cita a la [conversacion] ([CitasRepository.agendar]). Al quedar lista pasa el [inicio] a
 * [onCreada] y cierra; un cambio de "para quién" entretanto se marca en [cambioConsultaPara]; otro
 * fallo deja en [error] el texto que se muestra.
 */
internal fun guardar(
    inicio: Long?,
    inicial: Cita?,
    onGuardando: (Boolean) -> Unit,
    conversacion: Conversacion?,
    guardando: MutableState<Boolean>,
    lugar: MutableState<String>,
    nota: MutableState<String>,
    error: MutableState<Int?>,
    cambioConsultaPara: MutableState<Boolean>,
    duracion: MutableIntState,
    modalidad: MutableState<String>,
    onCerrar: () -> Unit,
    onCreada: (Long) -> Unit,
) {
    // The same preconditions as the save button's enablement, checked again so a direct call
    // cannot start a second save or save without a start.
    if (inicio == null || guardando.value || (inicial == null && conversacion == null)) return
    onGuardando(true)
    error.value = null
    // Clears the messages left by an earlier attempt before the new request starts.
    cambioConsultaPara.value = false
    // Single completion path: it always clears the saving flag first, then maps the result to
    // closing, the warning flag or one error message.
    fun terminar(resultado: ResultadoCita) {
        onGuardando(false)
        when (resultado) {
            ResultadoCita.LISTA -> {
                // onCreada receives the start that was requested, not a value returned by the
                // repository.
                onCreada(inicio)
                onCerrar()
            }
            ResultadoCita.CAMBIO_CONSULTA_PARA -> cambioConsultaPara.value = true
            ResultadoCita.FICHA_NO_PUBLICADA -> error.value = R.string.agendar_ficha_no_publicada
            ResultadoCita.SIN_PERMISO -> error.value = R.string.agendar_sin_permiso
            ResultadoCita.ERROR -> error.value = R.string.aud_error_guardar
        }
    }
    // reprogramar reports only success or failure, so every failure while rescheduling shows the
    // generic save error.
    if (inicial != null) {
        CitasRepository.reprogramar(inicial, Date(inicio), duracion.intValue, modalidad.value, lugar.value, nota.value) { ok ->
            terminar(if (ok) ResultadoCita.LISTA else ResultadoCita.ERROR)
        }
    } else if (conversacion != null) {
        // agendar receives terminar directly and reports a full ResultadoCita, so permission,
        // unpublished-profile and changed "para quién" outcomes reach their own messages.
        CitasRepository.agendar(conversacion, Date(inicio), duracion.intValue, modalidad.value, lugar.value, nota.value, ::terminar)
    }
}
