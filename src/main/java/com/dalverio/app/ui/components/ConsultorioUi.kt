/*
 * Provides shared Compose building blocks for the consultorio screens: a header row with a back
 * button, a title and optional trailing content, a round icon badge, and a pill-shaped label for a
 * chat's state. estiloEstadoChat maps each ConsultorioLogica.EstadoChat to a background, text and
 * bar colour triple. EtiquetaEstadoChat combines that triple with its own icon and string choice,
 * so its `when` blocks and the mapping must group the states the same way. SIN_MENSAJES draws no
 * label at all.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.R
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.estadoPendienteBarra
import com.dalverio.app.ui.theme.estadoPendienteFondo
import com.dalverio.app.ui.theme.estadoPendienteTexto
import com.dalverio.app.ui.theme.estadoRespondidaBarra
import com.dalverio.app.ui.theme.estadoRespondidaFondo
import com.dalverio.app.ui.theme.estadoRespondidaTexto
import com.dalverio.app.ui.theme.estadoVistoBarra
import com.dalverio.app.ui.theme.estadoVistoFondo
import com.dalverio.app.ui.theme.estadoVistoTexto
import com.dalverio.app.ui.theme.tealDark
import com.dalverio.app.ui.theme.tealLight

/**
 * The title takes weight(1f), so it absorbs whatever width the back button and trailing content
 * leave. This pushes any content to the end of the row. The row is at least 56dp tall.
 */
@Composable
fun EncabezadoConsultorio(
    titulo: String,
    onBack: () -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Volver")
        }
        Text(
            text = titulo,
            modifier = Modifier.weight(1f),
            color = darkBlueText,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        )
        // Content is invoked inside the Row, so anything it emits is laid out as further row items
        // after the title. A null value adds nothing.
        content?.invoke()
    }
}

/**
 * Draws a 40dp circle filled with color and centres a 22dp icon tinted with tinta. With no content
 * description, accessibility services treat the icon as decorative.
 */
@Composable
fun IconoConsultorio(
    icono: ImageVector,
    color: Color = tealLight,
    tinta: Color = tealDark,
) {
    Surface(
        modifier = Modifier.size(40.dp),
        shape = CircleShape,
        color = color,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = tinta,
            )
        }
    }
}

/**
 * EtiquetaEstadoChat uses texto for both the icon tint and the label text. barra is not read
 * anywhere in this file.
 */
data class EstiloEstadoChat(
    val fondo: Color,
    val texto: Color,
    val barra: Color,
)

/**
 * Any state other than PENDIENTE and VISTO, including SIN_MENSAJES, falls through to the answered
 * colours.
 */
fun estiloEstadoChat(estado: ConsultorioLogica.EstadoChat): EstiloEstadoChat = when (estado) {
    ConsultorioLogica.EstadoChat.PENDIENTE ->
        EstiloEstadoChat(estadoPendienteFondo, estadoPendienteTexto, estadoPendienteBarra)
    ConsultorioLogica.EstadoChat.VISTO ->
        EstiloEstadoChat(estadoVistoFondo, estadoVistoTexto, estadoVistoBarra)
    else ->
        EstiloEstadoChat(estadoRespondidaFondo, estadoRespondidaTexto, estadoRespondidaBarra)
}

@Composable
fun EtiquetaEstadoChat(
    estado: ConsultorioLogica.EstadoChat,
    modifier: Modifier = Modifier,
) {
    // Returning early emits nothing, so the caller's modifier is also ignored for this state.
    if (estado == ConsultorioLogica.EstadoChat.SIN_MENSAJES) return

    // SIN_MENSAJES has already returned, so the else branches here and in the label choice cover
    // only the remaining states.
    val icono = when (estado) {
        ConsultorioLogica.EstadoChat.PENDIENTE -> Icons.Outlined.Schedule
        ConsultorioLogica.EstadoChat.VISTO -> Icons.Outlined.Visibility
        else -> Icons.Outlined.DoneAll
    }
    val estilo = estiloEstadoChat(estado)
    val etiqueta = when (estado) {
        ConsultorioLogica.EstadoChat.PENDIENTE -> stringResource(R.string.chat_estado_pendiente)
        ConsultorioLogica.EstadoChat.VISTO -> stringResource(R.string.chat_estado_visto)
        else -> stringResource(R.string.chat_estado_respondida)
    }

    Surface(
        modifier = modifier.heightIn(min = 32.dp),
        shape = RoundedCornerShape(50),
        color = estilo.fondo,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = estilo.texto,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = etiqueta,
                color = estilo.texto,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                ),
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
}
