/*
 * Shows the signed-in patient's appointments and lets them cancel upcoming ones. MisCitasScreen
 * reads the session from PacientesRepository and sends users without a uid to AccesoScreen;
 * otherwise ListaCitas subscribes to CitasRepository for that uid. The citas are split into
 * upcoming and history, narrowed by the day picked in TiraDias, and drawn as TarjetaCita cards.
 * Cancelling opens a confirmation dialog that calls CitasRepository.cancelar and, on success,
 * posts a notice through ConversacionesRepository. Every date and time here is computed and
 * formatted in zonaQuintanaRoo, so the day strip, the filters and the cards agree on day
 * boundaries.
 */
package com.dalverio.app.ui.screens

import android.content.Intent
import android.text.format.DateFormat
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.Cita
import com.dalverio.app.data.CitasRepository
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.ConversacionesRepository
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.components.TiraDias
import com.dalverio.app.ui.components.textoConsultaPara
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.DalveRioTheme
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.emergencyRed
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.tealBackground
import com.dalverio.app.ui.theme.tealPrimary
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Zona horaria de Quintana Roo. */
private val zonaQuintanaRoo = TimeZone.getTimeZone("America/Cancun")

/**
 * Mis citas del paciente. Sin sesión muestra primero el acceso; con sesión,
 * barra verde, tira de días, pestañas (próximas/historial), tarjetas con
 * estado visible y acciones (chat y, en próximas agendadas, cancelar con
 * aviso en el chat).
 */
@Composable
fun MisCitasScreen(
    onBack: () -> Unit,
    onIrChat: (Cita) -> Unit,
    onEntrarConGoogle: (Intent) -> Unit
) {
    // collectAsState starts from null, so until the session flow emits, the access screen is shown
    // even for a user who is already signed in.
    val sesion = PacientesRepository.sesion.collectAsState(null).value
    val uid = sesion?.uid
    if (uid == null) {
        AccesoScreen(onBack = onBack, onEntrarConGoogle = onEntrarConGoogle)
        return
    }
    // El estado de la lista se reinicia al cambiar de usuario.
    key(uid) {
        ListaCitas(uid, onBack, onIrChat)
    }
}

@Suppress("UNUSED_PARAMETER")
@Composable
private fun ListaCitas(
    uid: String,
    onBack: () -> Unit,
    onIrChat: (Cita) -> Unit
) {
    // State for one user's list; key(uid) in the caller discards all of it when the uid changes.
    var citas by remember { mutableStateOf<List<Cita>>(emptyList()) }
    var cargando by remember { mutableStateOf(true) }
    var errorLectura by remember { mutableStateOf(false) }
    var errorCancelar by remember { mutableStateOf(false) }
    // reintento is only read as a DisposableEffect key, so incrementing it tears down the current
    // listener and subscribes again.
    var reintento by remember { mutableIntStateOf(0) }
    var pestana by remember { mutableIntStateOf(0) } // 0 = próximas, 1 = historial
    // The State object is kept alongside the delegated cancelando so CancelarSiLabel can read the
    // flag itself.
    val cancelandoEstado = remember { mutableStateOf(false) }
    var cancelando by cancelandoEstado
    // A non-null porCancelar is what shows the confirmation dialog below.
    var porCancelar by remember { mutableStateOf<Cita?>(null) }
    val context = LocalContext.current
    // Null means no day filter; otherwise it holds one of the tiraDias values.
    var diaSeleccionado by remember { mutableStateOf<Long?>(null) }

    // Escucha las citas del usuario; se reinicia con cada reintento.
    DisposableEffect(uid, reintento) {
        // Reset before subscribing, so a retry shows the spinner instead of the previous error.
        cargando = true
        errorLectura = false
        // A null result becomes an empty list, and cargando is cleared whether or not err is set.
        val unsub = CitasRepository.escucharMisCitas(uid) { res, err ->
            citas = res ?: emptyList()
            errorLectura = err
            cargando = false
        }
        // Runs when uid or reintento changes or the screen leaves composition, so only one
        // listener is active at a time.
        onDispose { unsub() }
    }

    // Read on every recomposition: a cita ending at 10:30 stays in Próximas until the first
    // recomposition after 10:30 moves it to history.
    val ahora = System.currentTimeMillis()
    // Upcoming needs both agendada and an end time not yet passed; order is whatever the
    // repository delivered.
    val proximas = citas.filter { it.agendada && it.fin.time >= ahora }
    // Everything else, including future citas that are no longer agendada, sorted by start with
    // the newest first.
    val historial = citas.filter { it !in proximas }
        .sortedByDescending { it.inicio }

    Column(modifier = Modifier.fillMaxSize()) {
        BarraMisCitas()
        val tiraDias = ConsultorioLogica.diasDesde(ahora, 14, zonaQuintanaRoo)
        // Day markers come from proximas only, so past and cancelled citas never mark a day.
        val conCitas = ConsultorioLogica.diasConCitas(proximas, zonaQuintanaRoo)
        // Each tap replaces the selection with alternarDia's result from the old selection and the
        // tapped day; whenever that result is non-null the Próximas tab is forced.
        TiraDias(
            dias = tiraDias,
            seleccionado = diaSeleccionado,
            zona = zonaQuintanaRoo,
            conCitas = conCitas,
            desplazable = true,
            elegir = {
                diaSeleccionado = ConsultorioLogica.alternarDia(diaSeleccionado, it)
                if (diaSeleccionado != null) pestana = 0
            }
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp)
        ) {
            Text(
                text = stringResource(R.string.citas_bajada),
                color = grayText,
                style = MaterialTheme.typography.bodySmall
            )
            TabRow(
                selectedTabIndex = pestana,
                modifier = Modifier.padding(vertical = 8.dp),
                containerColor = tealBackground,
                contentColor = tealPrimary
            ) {
                Tab(
                    selected = pestana == 0,
                    onClick = { pestana = 0 },
                    text = { Text(stringResource(R.string.citas_pestana_proximas)) }
                )
                Tab(
                    selected = pestana == 1,
                    onClick = { pestana = 1 },
                    text = { Text(stringResource(R.string.citas_pestana_historial)) }
                )
            }

            // errorCancelar is cleared only when a new cancel starts, so after a failed cancel and
            // a "no" in the dialog this message stays above the list.
            if (errorCancelar) {
                Text(
                    text = stringResource(R.string.citas_error_cancelar),
                    color = emergencyRed
                )
            }

            // The day filter applies to whichever tab is active.
            val base = if (pestana == 0) proximas else historial
            val lista = ConsultorioLogica.filtrarPorDia(base, diaSeleccionado, zonaQuintanaRoo)
            // Precedence is read error, then loading, then empty, then the list; the retry button
            // only bumps reintento to restart the listener.
            when {
                errorLectura -> {
                    Text(
                        text = stringResource(R.string.citas_error_lectura),
                        color = emergencyRed
                    )
                    OutlinedButton(onClick = { reintento++ }) {
                        Text(stringResource(R.string.citas_reintentar))
                    }
                }
                cargando -> {
                    CircularProgressIndicator(color = tealPrimary)
                }
                // With a day selected, the day-specific message wins over the tab-specific one.
                lista.isEmpty() -> Column {
                    Text(
                        text = stringResource(
                            when {
                                diaSeleccionado != null -> R.string.citas_sin_dia
                                pestana == 0 -> R.string.citas_sin_proximas
                                else -> R.string.citas_sin_historial
                            }
                        ),
                        color = grayText
                    )
                    if (diaSeleccionado != null) {
                        TextButton(onClick = { diaSeleccionado = null }) {
                            Text(stringResource(R.string.chat_ver_todos_dias))
                        }
                    }
                }
                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keying by id keeps each card's remembered formatters with its cita
                        // across updates; ids must be unique because LazyColumn rejects duplicate
                        // keys.
                        items(lista, key = { it.id }) { cita ->
                            TarjetaCita(
                                cita = cita,
                                puedeCancelar = pestana == 0 && cita.agendada,
                                onCancelar = {
                                    errorCancelar = false
                                    porCancelar = cita
                                },
                                onIrChat = { onIrChat(cita) }
                            )
                        }
                    }
                }
            }
        }
    }

    // While cancelando is true, outside taps and both buttons are disabled. The chat notice text
    // is built with context.getString before the request, because onClick is not composable, and
    // uses the same dd/MM/yyyy HH:mm Quintana Roo format as the dialog body.
    porCancelar?.let { cita ->
        AlertDialog(
            onDismissRequest = { if (!cancelando) porCancelar = null },
            confirmButton = {
                TextButton(
                    enabled = !cancelando,
                    onClick = {
                        cancelando = true
                        errorCancelar = false
                        val aviso = context.getString(
                            R.string.citas_aviso_cancelada_chat,
                            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                                .apply { timeZone = zonaQuintanaRoo }
                                .format(cita.inicio)
                        )
                        CitasRepository.cancelar(cita.id) { ok ->
                            cancelando = false
                            // On failure the dialog stays open, the buttons are re-enabled and the
                            // error appears both in the dialog and above the list.
                            errorCancelar = !ok
                            if (ok) {
                                // The dialog closes only after a successful cancellation.
                                porCancelar = null
                                // Aviso en el chat sin esperar el resultado:
                                // aunque falle, la cita ya está cancelada.
                                if (cita.conversacionId.isNotBlank()) {
                                    // Citas with a blank conversacionId get no notice, and the
                                    // empty callback ignores the send result.
                                    ConversacionesRepository.enviar(
                                        id = cita.conversacionId,
                                        contenido = aviso
                                    ) { }
                                }
                            }
                        }
                    }
                ) { CancelarSiLabel(cancelandoEstado)(this) }
            },
            dismissButton = {
                TextButton(
                    enabled = !cancelando,
                    onClick = { porCancelar = null }
                ) { Text(stringResource(R.string.citas_cancelar_no)) }
            },
            title = { Text(stringResource(R.string.citas_cancelar_titulo)) },
            text = {
                Column {
                    Text(cita.doctorNombre)
                    Text(
                        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                            .apply { timeZone = zonaQuintanaRoo }
                            .format(cita.inicio)
                    )
                    Text(stringResource(R.string.citas_cancelar_texto))
                    // Shown inside the dialog so a failed attempt can be retried without reopening
                    // it.
                    if (errorCancelar) {
                        Text(
                            text = stringResource(R.string.citas_error_cancelar),
                            color = emergencyRed
                        )
                    }
                }
            }
        )
    }
}

/**
 * Relies on PantallaEncabezado.MIS_CITAS having a non-null variante.
 */
@Composable
private fun BarraMisCitas() {
    EncabezadoVerde(
        variante = PantallaEncabezado.MIS_CITAS.variante!!,
        titulo = stringResource(R.string.citas_titulo),
        subtitulo = stringResource(R.string.enc_mis_citas_sub)
    )
}

@Preview(showBackground = true)
@Composable
private fun BarraMisCitasPreview() {
    DalveRioTheme { BarraMisCitas() }
}

/** Preview de la tira de días sin el resto de la pantalla. */
@Preview(showBackground = true)
@Composable
private fun TiraMisCitasPreview() {
    // Uses the real current time, so the previewed dates change daily; indexes 2, 5 and 9 need at
    // least ten days, and diasDesde is asked for 14.
    val ahora = System.currentTimeMillis()
    val dias = ConsultorioLogica.diasDesde(ahora, 14, zonaQuintanaRoo)
    DalveRioTheme {
        TiraDias(
            dias = dias,
            seleccionado = dias[2],
            zona = zonaQuintanaRoo,
            conCitas = setOf(dias[2], dias[5], dias[9]),
            desplazable = true,
            elegir = {}
        )
    }
}

/**
 * One card per cita, also used outside this file, showing doctor, optional patient, date, time
 * range, place, note, visible state and the chat and cancel buttons.
 */
@Composable
internal fun TarjetaCita(
    cita: Cita,
    puedeCancelar: Boolean,
    onCancelar: () -> Unit,
    onIrChat: () -> Unit
) {
    val locale = Locale.getDefault()
    // getBestDateTimePattern orders full weekday, day number and full month name the way the
    // locale expects; the result is cached per start time and locale.
    val diaTexto = remember(cita.inicio, locale) {
        val pattern = DateFormat.getBestDateTimePattern(locale, "EEEEdMMMM")
        SimpleDateFormat(pattern, locale)
            .apply { timeZone = zonaQuintanaRoo }
            .format(cita.inicio)
    }
    // Locale.ROOT keeps the digits and 24-hour layout the same whatever the device language.
    val horaFmt = remember(cita.inicio) {
        SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = zonaQuintanaRoo }
    }
    val estadoEtiqueta = etiquetaEstadoPaciente(cita.estado)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBackground)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(text = cita.doctorNombre, color = darkBlueText, fontWeight = FontWeight.SemiBold)
            // The "consulta para" line appears only when the cita carries one.
            cita.consultaPara?.let { para ->
                Text(
                    text = textoConsultaPara(para),
                    color = darkBlueText,
                    fontSize = 16.sp
                )
            }
            // Some locales write weekday names in lowercase, so the first character is
            // title-cased.
            Text(
                text = diaTexto.replaceFirstChar { it.titlecase(locale) },
                color = darkBlueText
            )
            // Start and end in the same zone joined by an en dash, for example "09:00–09:30 · "
            // followed by the zone label.
            Text(
                text = "${horaFmt.format(cita.inicio)}–${horaFmt.format(cita.fin)} · " +
                    stringResource(R.string.citas_hora_qroo),
                color = darkBlueText
            )
            // Only "domicilio" and "hotel" have their own labels; any other value, including an
            // empty one, shows as consultorio, and a non-blank lugarTexto is appended after " · ".
            Text(
                text = stringResource(
                    when (cita.modalidad) {
                        "domicilio" -> R.string.citas_domicilio
                        "hotel" -> R.string.en_hotel
                        else -> R.string.citas_consultorio
                    }
                ) + (if (cita.lugarTexto.isNotBlank()) " · ${cita.lugarTexto}" else ""),
                color = grayText
            )
            if (cita.notaPaciente.isNotBlank()) {
                Text(text = cita.notaPaciente, color = grayText)
            }
            // Teal marks agendada citas; every other state is gray.
            Text(
                text = stringResource(estadoEtiqueta),
                color = if (cita.agendada) tealPrimary else grayText,
                fontWeight = FontWeight.SemiBold
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(onClick = onIrChat) { Text(stringResource(R.string.citas_ir_chat)) }
                // Both conditions are checked here, so a caller passing true still gets no cancel
                // button for a cita that is not agendada.
                if (puedeCancelar && cita.agendada) {
                    OutlinedButton(onClick = onCancelar) {
                        Text(stringResource(R.string.citas_cancelar))
                    }
                }
            }
        }
    }
}

/** Etiqueta de estado visible para el paciente. */
@StringRes
fun etiquetaEstadoPaciente(estado: String): Int =
    when (ConsultorioLogica.estadoCitaVisible(estado)) {
        // The when has no else branch, so it compiles only while it covers every EstadoCitaVisible
        // value; a new value needs a label here before this builds.
        ConsultorioLogica.EstadoCitaVisible.AGENDADA -> R.string.citas_estado_agendada
        ConsultorioLogica.EstadoCitaVisible.CANCELADA_PACIENTE ->
            R.string.citas_estado_cancelada_paciente
        ConsultorioLogica.EstadoCitaVisible.CANCELADA_MEDICO ->
            R.string.citas_estado_cancelada_medico
        ConsultorioLogica.EstadoCitaVisible.ATENDIDA -> R.string.citas_estado_atendida
        ConsultorioLogica.EstadoCitaVisible.NO_ASISTIO -> R.string.citas_estado_no_asistio
        // Una cita por aprobar se muestra como agendada.
        ConsultorioLogica.EstadoCitaVisible.POR_APROBAR -> R.string.citas_estado_agendada
    }
