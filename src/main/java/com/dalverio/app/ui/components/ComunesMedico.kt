/*
 * Shared Compose pieces for the doctor screens: filter chips and a scrolling single-choice row of
 * them, an empty state, an inline error with a retry button, an appointment row in compact and
 * card forms, and a loading indicator. None of them keeps its own selection or data state. Callers
 * pass the current value and receive taps through lambdas, so a screen's state drives every
 * redraw. FilaCita gets the visible status from ConsultorioLogica and the patient name from
 * nombrePacienteVisible before laying anything out. Colors come from theme constants, and touch
 * heights come from MedidasMedico.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.Cita
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.ui.theme.DalveRioTheme
import com.dalverio.app.ui.theme.barraLinea
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.chipUnselectedBg
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.emergencyRed
import com.dalverio.app.ui.theme.emergencyRedLight
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.tealDegradadoClaro
import com.dalverio.app.ui.theme.tealLight
import com.dalverio.app.ui.theme.tealPrimary
import com.dalverio.app.ui.theme.textoFiltro
import com.dalverio.app.ui.theme.textoSuave
import java.util.Date

/**
 * Nombre del paciente tal como se muestra en pantalla, resuelto por
 * [ConsultorioLogica.nombrePaciente] con la etiqueta genérica [R.string.cal_paciente].
 */
@Composable
fun nombrePacienteVisible(nombre: String?): String = ConsultorioLogica.nombrePaciente(
    nombre,
    stringResource(R.string.cal_paciente),
)

/**
 * A stateless pill chip that only reports taps through onClick; the caller decides whether it is
 * selected. The label color is chosen in order: selected gives cardBackground, otherwise legible
 * gives textoFiltro, otherwise grayText. For example, seleccionado=false with legible=true shows
 * textoFiltro, and seleccionado=true ignores legible. The minimum height from MedidasMedico.tactil
 * keeps the tap target large even for short labels.
 */
@Composable
fun ChipFiltro(
    texto: String,
    seleccionado: Boolean,
    legible: Boolean = false,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the ends are
    // fully round at any label length.
    Surface(
        onClick = onClick,
        // Expone el estado seleccionado a los lectores de pantalla.
        modifier = Modifier
            .heightIn(min = MedidasMedico.tactil)
            .semantics { selected = seleccionado },
        shape = RoundedCornerShape(50),
        color = if (seleccionado) tealPrimary else chipUnselectedBg,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // With softWrap off and one line, the chip grows with its label instead of wrapping,
            // which the scrolling row in FilaFiltros relies on.
            Text(
                texto,
                color = if (seleccionado) {
                    cardBackground
                } else if (legible) {
                    textoFiltro
                } else {
                    grayText
                },
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

/** Fila horizontal desplazable de chips de filtro; una opción a la vez. */
@Composable
fun <T> FilaFiltros(
    opciones: List<Pair<T, String>>,
    seleccionado: T,
    modifier: Modifier = Modifier,
    legible: Boolean = false,
    elegir: (T) -> Unit,
) {
    // fillMaxWidth comes before horizontalScroll, so the viewport spans the available width while
    // the chips inside may run past it. rememberScrollState keeps the scroll offset across
    // recompositions when the selection changes.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip counts as selected by == against seleccionado, so T needs a meaningful equals. If
        // two options share a value, both light up. If none matches, no chip is highlighted.
        // Tapping the chip that is already selected still calls elegir with the same value.
        opciones.forEach { (valor, texto) ->
            ChipFiltro(
                texto = texto,
                seleccionado = seleccionado == valor,
                legible = legible,
                onClick = { elegir(valor) },
            )
        }
    }
}

/**
 * Estado vacío reutilizable. Sin [icono], [titulo] ni [accion] y con [conTarjeta]=false
 * dibuja solo el texto suelto. En cualquier otro caso dibuja el estado guiado: ícono
 * opcional en un círculo de color [fondoIcono], título opcional, el texto centrado y una
 * acción opcional, dentro de una [TarjetaMedico] si [conTarjeta] es true.
 */
@Composable
fun EstadoVacio(
    texto: String,
    modifier: Modifier = Modifier,
    titulo: String? = null,
    icono: ImageVector? = null,
    conTarjeta: Boolean = true,
    fondoIcono: Color = tealDegradadoClaro,
    accion: (@Composable () -> Unit)? = null,
) {
    // Any optional part, or the card flag, switches to the guided layout. Only a bare texto with
    // conTarjeta=false gives plain text. icono alone with conTarjeta=false gives the guided layout
    // without a card. Because conTarjeta defaults to true, a call with just texto is guided and
    // carded.
    val guiado = icono != null || titulo != null || accion != null || conTarjeta
    if (!guiado) {
        Text(
            text = texto,
            modifier = modifier,
            color = textoSuave,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The early return keeps the guided content from composing under the plain text.
        return
    }
    // A local composable gives the carded and bare branches the same content. The caller's
    // modifier goes on the outer container, not on this Column.
    @Composable
    fun Contenido() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (icono != null) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(fondoIcono, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // With a null description, screen readers skip the icon, so the title and text
                    // carry the meaning.
                    Icon(
                        imageVector = icono,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = tealPrimary,
                    )
                }
            }
            if (titulo != null) {
                Text(
                    text = titulo,
                    color = darkBlueText,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                text = texto,
                color = grayText,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            // The action slot is composed last, after the centered text, and takes the same 10dp
            // spacing as the other children.
            accion?.invoke()
        }
    }
    // Both branches append fillMaxWidth to the caller's modifier, so an empty state always spans
    // its parent's width whatever size the caller requests.
    if (conTarjeta) {
        TarjetaMedico(modifier = modifier.fillMaxWidth()) { Contenido() }
    } else {
        Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Contenido()
        }
    }
}

/** Error visible y recuperable: reintento en la superficie afectada, nunca alert global. */
@Composable
fun ErrorConReintento(texto: String, onReintentar: () -> Unit, modifier: Modifier = Modifier) {
    // An inline error panel with no state of its own. The retry button only calls onReintentar, so
    // the caller must reload or clear the error for the panel to go away.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            // Mensaje que aparece bajo demanda: semántica de live region para que TalkBack lo
            // anuncie al cambiar sin bloquear la lectura actual.
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(16.dp),
        color = emergencyRedLight,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = texto,
                color = emergencyRed,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The button border uses the same red as the message, which ties the action to the
            // error visually.
            BotonSecundario(
                texto = stringResource(R.string.reintentar),
                onClick = onReintentar,
                colorBorde = emergencyRed,
            )
        }
    }
}

/**
 * Fila de cita. [compacta]=true la muestra sin tarjeta, con la hora en una columna fija;
 * false la envuelve en una [TarjetaMedico]. Si [acciones] es no nulo se añade debajo de la
 * información con un separador.
 */
@Composable
fun FilaCita(
    c: Cita,
    hora: String,
    compacta: Boolean,
    modifier: Modifier = Modifier,
    acciones: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // El estado y el paciente visibles salen de ConsultorioLogica.
    val visible = ConsultorioLogica.estadoCitaVisible(c.estado)
    // If the appointment has no usable name, this falls back to the generic patient label, so the
    // name Text never gets null.
    val nombre = nombrePacienteVisible(c.pacienteNombre)
    // Etiqueta de la modalidad; cualquier valor desconocido se muestra como consultorio.
    val modalidadTexto = stringResource(
        when (c.modalidad) {
            "domicilio" -> R.string.cal_domicilio
            "hotel" -> R.string.cal_hotel
            else -> R.string.cal_consultorio
        },
    )
    // The compact form has no card and stacks the name, modality, status chip and actions in one
    // column beside the time. The card form puts the status chip on the time row instead.
    if (compacta) {
        // Slot de hora con ancho mínimo fijo para que los nombres de paciente comiencen a la
        // misma distancia. El renglón entero se lee como una sola cosa ante TalkBack
        // (mergeDescendants).
        Row(
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // widthIn sets only a minimum. Times such as "9:00" and "10:00" both fit in 68dp and
            // names line up, but a wider time string pushes that row's name to the right.
            Text(
                text = hora,
                modifier = Modifier
                    .widthIn(min = 68.dp)
                    .padding(top = 4.dp, end = 12.dp),
                color = tealPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // weight(1f) gives the info column all the width the time slot leaves, so long names
            // wrap there instead of overflowing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = nombre,
                    color = darkBlueText,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = modalidadTexto,
                    color = textoSuave,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Here the chip sits under the modality text, left-aligned with the name.
                ChipCita(visible)
                // The actions sit inside the info column, so they are indented under the name and
                // do not span the time slot.
                if (acciones != null) {
                    HorizontalDivider(color = barraLinea)
                    acciones()
                }
            }
        }
    } else {
        // The card form shows extra fields that the compact form omits: the consultation type, the
        // place and the patient note.
        TarjetaMedico(modifier = modifier) {
            Column(
                modifier = Modifier.padding(MedidasMedico.paddingFila),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = tealLight,
                    ) {
                        Text(
                            text = hora,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = tealPrimary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // This fixed gap keeps the time badge and chip apart even when the Box below
                    // shrinks.
                    Spacer(modifier = Modifier.width(12.dp))
                    // The weighted Box fills the rest of the row, and CenterEnd pins the status
                    // chip to the right edge whatever the time badge width.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        ChipCita(visible)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = nombre,
                        color = darkBlueText,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // El renglón del tipo de consulta solo aparece si la cita lo trae.
                    c.consultaPara?.let { consultaPara ->
                        Text(
                            text = textoConsultaPara(consultaPara),
                            color = grayText,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Text(
                        text = modalidadTexto,
                        color = textoSuave,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // isNotBlank also skips strings of only whitespace, so an empty place leaves no
                // blank line in the spaced column.
                if (c.lugarTexto.isNotBlank()) {
                    Text(
                        text = c.lugarTexto,
                        color = grayText,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // The patient note follows the same blank-skip rule as the place.
                if (c.notaPaciente.isNotBlank()) {
                    Text(
                        text = c.notaPaciente,
                        color = grayText,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // The divider and actions come last in the card, after all the optional text rows.
                if (acciones != null) {
                    HorizontalDivider(color = barraLinea)
                    acciones()
                }
            }
        }
    }
}

// Vista previa de las dos variantes de la fila de cita.
@Preview(showBackground = true)
@Composable
private fun FilaCitaPreview() {
    // One sample appointment, built with positional arguments, feeds both previews so they show
    // identical data.
    val cita = Cita(
        "c1",
        "d",
        "Dra.",
        "p_d",
        Date(),
        30,
        "consultorio",
        "Col. Centro",
        "",
        "agendada",
        "Paciente A",
    )
    DalveRioTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both variants are called without acciones, so the preview shows neither the divider
            // nor the action slot.
            FilaCita(cita, "10:00", compacta = true)
            FilaCita(cita, "10:00", compacta = false)
        }
    }
}

/** Carga breve: texto comprensible junto al indicador lineal. */
@Composable
fun CargaMedico(modifier: Modifier = Modifier) {
    // Because no progress value is passed, the bar runs as an indeterminate animation. The text
    // under it tells the user that loading is in progress.
    Column(
        modifier = modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = tealPrimary,
            trackColor = tealLight,
        )
        Text(
            text = stringResource(R.string.medico_cargando),
            color = textoSuave,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
