/*
 * Builds the doctor's home panel in Jetpack Compose. PanelMedicoScreen collects the profile, inbox
 * and appointment states from DatosConsultorio. It derives the greeting, the conversation to
 * answer and today's appointments through ConsultorioLogica, then passes plain values to
 * PanelMedicoContenido. PanelMedicoContenido keeps no state besides its scroll position, so the
 * previews drive it directly with fixed data. It stacks a header (greeting, name, status pill)
 * over an error card, a loading card or the action cards, and always ends with the cause card.
 * Every date computation and formatter in the file receives the same zonaPanel.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.Cita
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.Conversacion
import com.dalverio.app.data.DatosConsultorio
import com.dalverio.app.data.EstadoFicha
import com.dalverio.app.data.FichaResumen
import com.dalverio.app.ui.components.AvatarIniciales
import com.dalverio.app.ui.components.CargaMedico
import com.dalverio.app.ui.components.BotonPrincipal
import com.dalverio.app.ui.components.CabeceraDegradado
import com.dalverio.app.ui.components.ChipEstado
import com.dalverio.app.ui.components.EnlaceTarjeta
import com.dalverio.app.ui.components.ErrorConReintento
import com.dalverio.app.ui.components.EstadoVacio
import com.dalverio.app.ui.components.EtiquetaSeccion
import com.dalverio.app.ui.components.FilaCita
import com.dalverio.app.ui.components.MedidasMedico
import com.dalverio.app.ui.components.TarjetaMedico
import com.dalverio.app.ui.components.nombrePacienteVisible
import com.dalverio.app.ui.theme.avisoFondo
import com.dalverio.app.ui.theme.avisoTexto
import com.dalverio.app.ui.theme.barraLinea
import com.dalverio.app.ui.theme.chipUnselectedBg
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.fondoSuave
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.tealDark
import com.dalverio.app.ui.theme.textoSobreOscuro
import com.dalverio.app.ui.theme.textoSuave
import com.dalverio.app.ui.theme.verdeTexto
import com.dalverio.app.ui.theme.whatsAppGreenLight
import com.dalverio.app.ui.theme.DalveRioTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A fixed zone shared by the greeting, the filtering of today's appointments and every time shown
 * on the panel. Changing it moves the day boundary and the displayed hours together.
 */
private val zonaPanel = TimeZone.getTimeZone("America/Cancun")

/** Sube el contenido [dp] hacia arriba y descuenta esa altura del alto medido. */
fun Modifier.subirSobreCabecera(dp: Dp) = layout { medible, restricciones ->
    val medido = medible.measure(restricciones)
    // The shift is converted with the layout scope's density, so the same dp value moves content
    // the same visual distance on any screen.
    val arriba = dp.roundToPx()
    // The reported height is the measured height minus the shift, so siblings below follow the
    // visible bottom with no gap of the shift's size. coerceAtLeast(0) stops a negative height:
    // content 40 px tall shifted 60 px reports 0.
    layout(medido.width, (medido.height - arriba).coerceAtLeast(0)) {
        // A negative y draws the top part over whatever sits above. Width and horizontal position
        // stay unchanged.
        medido.place(0, -arriba)
    }
}

/**
 * Panel del médico: cabecera con estado de la cuenta y tarjetas de acción
 * (conversación por responder y citas de hoy).
 */
@Composable
fun PanelMedicoScreen(
    onResponder: (String) -> Unit,
    onVerPendientes: () -> Unit,
    onCitas: () -> Unit,
    onCausa: () -> Unit,
    onCuenta: () -> Unit
) {
    // Each state exposes datos, cargando and error, and the screen recomposes whenever any of the
    // three collected states emits.
    val ficha by DatosConsultorio.ficha.collectAsState()
    val bandeja by DatosConsultorio.bandeja.collectAsState()
    val citas by DatosConsultorio.citas.collectAsState()
    // The clock is read on each recomposition. Nothing here ticks, so the greeting and today's
    // list are refreshed only when a collected state recomposes the screen.
    val ahora = System.currentTimeMillis()

    // Loading and error states combine only the inbox and appointments. A failed profile fetch, or
    // a profile document that does not exist, is reported separately, in the header, through
    // fichaFallo.
    PanelMedicoContenido(
        ficha = ficha.datos.firstOrNull(),
        fichaFallo = ficha.error || (!ficha.cargando && ficha.datos.isEmpty()),
        saludo = ConsultorioLogica.saludo(ahora, zonaPanel),
        conversacion = ConsultorioLogica.porResponder(bandeja.datos),
        hoy = ConsultorioLogica.citasDeHoy(citas.datos, ahora, zonaPanel),
        totalHoy = ConsultorioLogica.citasDeHoy(citas.datos, ahora, zonaPanel, Int.MAX_VALUE).size,
        onResponder = onResponder,
        onVerPendientes = onVerPendientes,
        onCitas = onCitas,
        onCausa = onCausa,
        onCuenta = onCuenta,
        cargando = bandeja.cargando || citas.cargando,
        hayError = bandeja.error || citas.error,
        onReintentar = DatosConsultorio::reintentar
    )
}

/**
 * Every flag is a parameter, and the layout is chosen here. hayError shows the retry card and
 * hides the action cards. cargando shows a spinner card in their place. The conversation and today
 * cards appear only when neither flag is set.
 */
@Composable
fun PanelMedicoContenido(
    ficha: FichaResumen?,
    fichaFallo: Boolean,
    saludo: ConsultorioLogica.Saludo,
    conversacion: Conversacion?,
    hoy: List<Cita>,
    onResponder: (String) -> Unit,
    onVerPendientes: () -> Unit,
    onCitas: () -> Unit,
    onCausa: () -> Unit,
    onCuenta: () -> Unit,
    // Citas de hoy sin el tope de [hoy], para el título.
    totalHoy: Int = hoy.size,
    cargando: Boolean = false,
    hayError: Boolean = false,
    onReintentar: () -> Unit = {}
) {
    // The whole panel scrolls as one column, so the header scrolls away with the cards rather than
    // staying pinned.
    Column(
        Modifier
            .fillMaxSize()
            .background(fondoSuave)
            .verticalScroll(rememberScrollState())
    ) {
        // The header ignores cargando and hayError. Profile loading and profile failure are shown
        // inside it instead.
        CabeceraPanel(ficha, fichaFallo, saludo, onCuenta)

        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This card sits ahead of the loading branch, so when both flags are set the error
            // card appears above the spinner card.
            if (hayError) {
                TarjetaMedico {
                    Box(Modifier.padding(MedidasMedico.paddingTarjeta), contentAlignment = Alignment.TopStart) {
                        ErrorConReintento(stringResource(R.string.panel_error_datos), onReintentar)
                    }
                }
            }
            // The else-if below runs only with neither flag set. With an error and no loading, no
            // action card is drawn, and only the error card and the cause card remain.
            if (cargando) {
                TarjetaMedico { CargaMedico() }
            } else if (!hayError) {
                // A null conversation means nothing awaits a reply. The caught-up card then stays
                // tappable as a whole and opens the pending list.
                if (conversacion != null) {
                    TarjetaPorResponder(conversacion, onResponder, onVerPendientes)
                } else {
                    TarjetaMedico(onClick = onVerPendientes) {
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                stringResource(R.string.medico_al_dia),
                                style = MaterialTheme.typography.titleLarge,
                                color = tealDark
                            )
                            Text(
                                stringResource(R.string.medico_al_dia_detalle),
                                style = MaterialTheme.typography.bodyLarge,
                                color = textoSuave
                            )
                            // The card's onClick and this link both call onVerPendientes, so they
                            // lead to the same place.
                            EnlaceTarjeta(stringResource(R.string.chat_titulo), onVerPendientes)
                        }
                    }
                }
                // Drawn under whichever conversation card was chosen. hoy holds the rows to list,
                // and totalHoy holds the full count used in the title.
                TarjetaHoy(hoy, totalHoy, onCitas)
            }

            // Placed outside every branch, so the cause card also shows in the error and loading
            // states.
            TarjetaCausaPanel(onCausa)
        }
    }
}

/**
 * Header on the gradient: greeting and identity on the left, and an account button with the avatar
 * on the right. Once a profile is present, a status pill row appears below.
 */
@Composable
private fun CabeceraPanel(
    ficha: FichaResumen?,
    fallo: Boolean,
    saludo: ConsultorioLogica.Saludo,
    onCuenta: () -> Unit
) {
    CabeceraDegradado(Modifier, 24.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(
                        when (saludo) {
                            ConsultorioLogica.Saludo.MANANA -> R.string.saludo_manana
                            ConsultorioLogica.Saludo.TARDE -> R.string.saludo_tarde
                            ConsultorioLogica.Saludo.NOCHE -> R.string.saludo_noche
                        }
                    ),
                    fontSize = 15.sp,
                    color = textoSobreOscuro
                )
                // Order matters. fallo is checked before the null test, so a profile missing after
                // loading shows the unavailable text instead of a progress bar that never ends.
                // ficha == null without fallo means the profile is still loading.
                when {
                    fallo -> Text(
                        stringResource(R.string.ficha_no_disponible),
                        color = textoSobreOscuro,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    ficha == null -> LinearProgressIndicator(
                        modifier = Modifier.padding(top = 8.dp).fillMaxWidth(0.6f),
                        color = textoSobreOscuro,
                        trackColor = tealDark
                    )
                    else -> {
                        Text(
                            ficha.nombre,
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontSize = 26.sp,
                                lineHeight = 32.sp
                            ),
                            color = textoSobreOscuro,
                            // Nombre puede ser largo: recortar con "…"
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A blank specialty is skipped rather than leaving an empty line under the
                        // name.
                        if (ficha.especialidad.isNotBlank()) {
                            Text(
                                ficha.especialidad,
                                color = textoSobreOscuro,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    }
                }
            }
            // Resolved outside the semantics block because stringResource is composable and cannot
            // be called inside that lambda.
            val descCuenta = stringResource(R.string.tu_cuenta)
            // The transparent circular Surface makes the click target at least
            // MedidasMedico.tactil in each direction, even though the avatar inside is 48 dp. It
            // also carries the spoken label.
            Surface(
                onClick = onCuenta,
                shape = CircleShape,
                color = Color.Transparent,
                modifier = Modifier
                    .sizeIn(minWidth = MedidasMedico.tactil, minHeight = MedidasMedico.tactil)
                    .semantics { contentDescription = descCuenta }
            ) {
                // Avatar con las iniciales de la ficha
                AvatarIniciales(ficha?.nombre ?: "", tamano = 48.dp, coloreado = false)
            }
        }
        // Pastilla de estado de la ficha
        if (ficha != null) {
            // estado() is read once and reused for both the pill's colours and the text beside it.
            val estado = ficha.estado()
            // Each state maps to a label resource, a background and a text colour. PAUSADA and
            // REQUIERE_CORRECCIONES share the warning colours and differ only in their label.
            val (textoEstado, fondo, color) = when (estado) {
                EstadoFicha.PUBLICADA -> Triple(R.string.ficha_publicada, whatsAppGreenLight, verdeTexto)
                EstadoFicha.PAUSADA -> Triple(R.string.ficha_pausada, avisoFondo, avisoTexto)
                EstadoFicha.EN_REVISION -> Triple(R.string.ficha_en_revision, chipUnselectedBg, grayText)
                EstadoFicha.REQUIERE_CORRECCIONES -> Triple(R.string.ficha_requiere_correcciones, avisoFondo, avisoTexto)
            }
            // Read into a local so the null check in the when below covers the exact value later
            // passed to Date.
            val pausaHasta = ficha.pausaHasta
            Row(
                modifier = Modifier.padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The bullet is prepended in code, so each translation supplies only the label.
                ChipEstado("● ${stringResource(textoEstado)}", fondo, color)
                // Only PUBLICADA, and PAUSADA with a known end date, add text beside the pill. A
                // pause without a date, review and corrections show the pill alone.
                when {
                    estado == EstadoFicha.PUBLICADA -> Text(
                        stringResource(R.string.panel_ficha_visible),
                        style = MaterialTheme.typography.bodyLarge,
                        color = textoSobreOscuro
                    )
                    estado == EstadoFicha.PAUSADA && pausaHasta != null -> {
                        // Built from a resource so each translation controls the date pattern.
                        // Locale.ROOT fixes the formatting symbols; it formats in zonaPanel, like
                        // the rest of the panel.
                        val fecha = SimpleDateFormat(
                            stringResource(R.string.ficha_pausa_formato_fecha),
                            java.util.Locale.ROOT
                        ).apply { timeZone = zonaPanel }.format(java.util.Date(pausaHasta))
                        Text(
                            stringResource(R.string.ficha_pausa_hasta, fecha),
                            style = MaterialTheme.typography.bodyLarge,
                            color = textoSobreOscuro
                        )
                    }
                    else -> {}
                }
            }
        }
    }
}

/**
 * Card for the single conversation chosen by porResponder: patient avatar and name, the last
 * message, a reply button and a link to the full list.
 */
@Composable
private fun TarjetaPorResponder(
    c: Conversacion,
    onResponder: (String) -> Unit,
    onVerTodas: () -> Unit
) {
    // Computed once and used for both the avatar initials and the title, so the two always show
    // the same name.
    val nombre = nombrePacienteVisible(c.pacienteNombre)
    TarjetaMedico {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            EtiquetaSeccion(stringResource(R.string.panel_por_responder))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarIniciales(nombre, tamano = 44.dp, coloreado = true)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        nombre,
                        style = MaterialTheme.typography.titleLarge,
                        color = darkBlueText
                    )
                    // Último mensaje, recortado a dos líneas.
                    Text(
                        c.ultimoTexto,
                        style = MaterialTheme.typography.bodyLarge,
                        color = textoSuave,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Passes the conversation id, not the patient, so the caller opens that specific
            // conversation.
            BotonPrincipal(
                texto = stringResource(R.string.panel_responder),
                onClick = { onResponder(c.id) },
                modifier = Modifier.fillMaxWidth(),
                icono = Icons.Outlined.ChatBubbleOutline
            )
            EnlaceTarjeta(stringResource(R.string.chat_titulo), onVerTodas)
        }
    }
}

/**
 * Title row with a link to the agenda, then either the empty state or one row per appointment in
 * hoy. With no rows, the title drops its count.
 */
@Composable
private fun TarjetaHoy(hoy: List<Cita>, total: Int, onCitas: () -> Unit) {
    TarjetaMedico {
        Column(Modifier.padding(MedidasMedico.paddingTarjeta)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty list uses a plain title. Otherwise the full count of today (not the rows
                // shown) is passed twice: once to choose the plural form, once as the format argument.
                Text(
                    if (hoy.isEmpty()) stringResource(R.string.panel_hoy)
                    else pluralStringResource(R.plurals.panel_hoy_citas, total, total),
                    style = MaterialTheme.typography.headlineSmall,
                    color = darkBlueText,
                    modifier = Modifier.weight(1f)
                )
                EnlaceTarjeta(stringResource(R.string.panel_ver_agenda), onCitas)
            }
            if (hoy.isEmpty()) {
                EstadoVacio(
                    texto = stringResource(R.string.cal_sin_citas),
                    icono = Icons.Outlined.EventAvailable,
                    conTarjeta = false
                )
            }
            // Each row is preceded by a divider, including the first, which separates it from the
            // title row or the empty state above.
            for (cita in hoy) {
                HorizontalDivider(color = barraLinea)
                // A formatter is built for each row. The pattern is a fixed 24-hour one and the
                // clock is zonaPanel, so a start at 10:00 in that zone reads 10:00 whatever the
                // device zone is.
                val hora = SimpleDateFormat("HH:mm", Locale.getDefault())
                    .apply { timeZone = zonaPanel }
                    .format(cita.inicio)
                FilaCita(cita, hora, compacta = true, modifier = Modifier.padding(vertical = 2.dp))
            }
        }
    }
}

/**
 * A fixed device size and a Spanish locale make the preview render the same strings and layout on
 * any machine.
 */
@Preview(
    showSystemUi = true,
    locale = "es",
    device = "spec:width=360dp,height=760dp,dpi=420"
)
@Composable
private fun PanelMedicoPreview() {
    val ahora = System.currentTimeMillis()
    // The offsets below are added to inicioDia's result. 10 * 3_600_000 ms is ten hours, and 12 *
    // 3_600_000 + 30 * 60_000 ms is twelve and a half hours. If that result is midnight in
    // zonaPanel, the rows read 10:00 and 12:30.
    val hoy = ConsultorioLogica.inicioDia(ahora, zonaPanel)
    DalveRioTheme {
        // The sample conversation was updated 300_000 ms, that is five minutes, earlier. totalHoy
        // is left at its default, the two rows given.
        PanelMedicoContenido(
            ficha = FichaResumen("Dra. Ejemplo Prueba", "Ginecología", true, false, "validado"),
            fichaFallo = false,
            saludo = ConsultorioLogica.Saludo.MANANA,
            conversacion = Conversacion(
                id = "a", doctorId = "d", pacienteUid = "p1",
                pacienteNombre = "Paciente A", doctorNombre = "Dra. Ejemplo",
                ultimoTexto = "¿Tiene disponibilidad mañana?",
                actualizado = Date(ahora - 300_000), ultimoAutorUid = "p1",
                ultimoMensajeId = "m1"
            ),
            hoy = listOf(
                Cita("c1", "d", "Dra. Ejemplo", "p1", Date(hoy + 10 * 3_600_000L), 30, "consultorio", "", "", "agendada", "Paciente A"),
                Cita("c2", "d", "Dra. Ejemplo", "p2", Date(hoy + 12 * 3_600_000L + 30 * 60_000L), 45, "consultorio", "", "", "agendada", "Paciente B")
            ),
            onResponder = {}, onVerPendientes = {}, onCitas = {}, onCausa = {}, onCuenta = {}
        )
    }
}

/**
 * Covers the empty branches. A null conversation shows the caught-up card, and an empty list shows
 * the plain title with the empty state.
 */
@Preview(showSystemUi = true, locale = "es", device = "spec:width=360dp,height=760dp,dpi=420")
@Composable
private fun PanelMedicoVacioPreview() {
    DalveRioTheme {
        PanelMedicoContenido(
            ficha = FichaResumen("Dra. Ejemplo Prueba", "Ginecología", true, false, ""),
            fichaFallo = false,
            saludo = ConsultorioLogica.Saludo.TARDE,
            conversacion = null,
            hoy = emptyList(),
            onResponder = {}, onVerPendientes = {}, onCitas = {}, onCausa = {}, onCuenta = {}
        )
    }
}
