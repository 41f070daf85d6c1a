/*
 * Stateless Compose pieces shared by the membership and payment screens: a header, a modifier that
 * lets a card overlap the element above it, a card container, status pills, action buttons,
 * notices, label/value rows and a text link. Payment states reach the screen through ChipDePago,
 * which combines aspectoDePago (colors and icon) and textoDePago (label) and passes them to
 * ChipPago. Membership states reach it through ChipDeMembresia, which picks the values for
 * ChipPago from MembresiaUi.chip. Nothing here keeps state: every piece draws only from its
 * parameters, the theme colors and the shared FormaTarjeta and Semi values.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.R
import com.dalverio.app.data.pagos.EstadoPago
import com.dalverio.app.data.pagos.PlanMembresia
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.navigation.VarianteEncabezado
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.estadoAmbarFondo
import com.dalverio.app.ui.theme.estadoAmbarTinta
import com.dalverio.app.ui.theme.estadoGrisFondo
import com.dalverio.app.ui.theme.estadoGrisTinta
import com.dalverio.app.ui.theme.estadoRojoFondo
import com.dalverio.app.ui.theme.estadoRojoTinta
import com.dalverio.app.ui.theme.estadoTurquesaFondo
import com.dalverio.app.ui.theme.estadoTurquesaTinta
import com.dalverio.app.ui.theme.estadoVerdeFondo
import com.dalverio.app.ui.theme.estadoVerdeTinta
import com.dalverio.app.ui.theme.botonDeshabilitado
import com.dalverio.app.ui.theme.lightGrayBorder
import com.dalverio.app.ui.theme.lineaSuave
import com.dalverio.app.ui.theme.tealDark
import com.dalverio.app.ui.theme.tealPrimary
import com.dalverio.app.ui.theme.textoSuave

/**
 * Used by both branches of TarjetaPago, so clickable and non-clickable cards get the same corners.
 */
private val FormaTarjeta = RoundedCornerShape(20.dp)

/**
 * The single bold weight used by the pills, notice titles, row values and the link.
 */
private val Semi = FontWeight.SemiBold

/** Cabecera verde de las pantallas de pagos (flecha atrás + sobretítulo + título). */
@Composable
internal fun CabeceraMembresia(sobretitulo: String, titulo: String, onBack: () -> Unit) {
    // Arguments are passed by name, so their order differs from this function's parameters without
    // changing anything; the DETALLE variant is fixed for every payment screen.
    EncabezadoVerde(
        variante = VarianteEncabezado.DETALLE,
        titulo = titulo,
        onBack = onBack,
        sobretitulo = sobretitulo,
    )
}

/**
 * Se solapa sobre el elemento superior para crear la formación "tarjeta
 * flotando sobre el encabezado".
 */
internal fun Modifier.solapar(solape: Dp): Modifier = layout { medida, restricciones ->
    val px = solape.roundToPx()
    // The child is measured with the incoming constraints unchanged, so the overlap never shrinks
    // its content; only the reported height and the placement change.
    val ubicable = medida.measure(restricciones)
    // La altura informada descuenta el solape y el contenido se coloca
    // desplazado hacia arriba esa misma distancia.
    val alto = (ubicable.height - px).coerceAtLeast(0)
    // Example at density 2 with solape = 24dp: px = 48, a 120px child reports 72px and is drawn
    // from y = −48, so its top 48px cover the element above. A 30px child would report 0 because
    // of the coerceAtLeast, and it would still be drawn 48px higher.
    layout(ubicable.width, alto) { ubicable.place(0, -px) }
}

/**
 * Tarjeta blanca con borde gris muy claro. Si recibe [onClick] se vuelve
 * presionable; si no, queda como contenedor.
 */
@Composable
internal fun TarjetaPago(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    // The colors and the border are built once and shared by both branches, so a card looks the
    // same whether it is clickable or not.
    val colores = CardDefaults.cardColors(containerColor = cardBackground)
    val contorno = BorderStroke(1.dp, lightGrayBorder)
    // Material3 has separate Card overloads for clickable and plain cards. Only the clickable one
    // gets a ripple and click semantics, so a null onClick yields a plain container.
    if (onClick != null) {
        // Elevation 0 leaves the 1dp border as the only visible edge.
        Card(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = FormaTarjeta,
            colors = colores,
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = contorno,
            content = contenido,
        )
    } else {
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = FormaTarjeta,
            colors = colores,
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = contorno,
            content = contenido,
        )
    }
}

/**
 * Píldora de estado: fondo tenue + ícono + texto, ícono y texto del mismo color.
 * Texto bodyMedium (14sp, SemiBold). Si no cabe, el texto pasa a una segunda
 * línea y la píldora crece en altura.
 */
@Composable
internal fun ChipPago(
    texto: String,
    icono: ImageVector,
    fondo: Color,
    tinta: Color,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) is a percentage, so the ends stay fully round at any height,
    // including when the text wraps to a second line.
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = fondo) {
        // The start padding is narrower than the end padding, so the icon side sits closer to the
        // edge than the text side.
        Row(
            modifier = Modifier.padding(start = 9.dp, top = 5.dp, end = 12.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon has no description, so screen readers announce only the text.
            Icon(icono, contentDescription = null, modifier = Modifier.size(16.dp), tint = tinta)
            // Como máximo dos líneas.
            Text(
                text = texto,
                color = tinta,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = Semi,
                    lineHeight = 18.sp,
                ),
            )
        }
    }
}

/** Estado de pago → colores e ícono de su píldora. */
internal fun aspectoDePago(estado: EstadoPago): AspectoEstado = when (estado) {
    // This when is used as a value and has no else, so adding a constant to EstadoPago breaks
    // compilation here and in textoDePago until it is mapped.
    EstadoPago.APROBADO -> AspectoEstado(estadoVerdeFondo, estadoVerdeTinta, Icons.Outlined.Check)
    EstadoPago.PENDIENTE -> AspectoEstado(estadoAmbarFondo, estadoAmbarTinta, Icons.Outlined.Schedule)
    EstadoPago.RECHAZADO -> AspectoEstado(estadoRojoFondo, estadoRojoTinta, Icons.Outlined.Close)
    EstadoPago.REEMBOLSADO -> AspectoEstado(estadoGrisFondo, estadoGrisTinta, Icons.Outlined.Replay)
    // Cancelled and unknown states share the gray Block look; textoDePago likewise gives them the
    // same label.
    EstadoPago.CANCELADO, EstadoPago.DESCONOCIDO ->
        AspectoEstado(estadoGrisFondo, estadoGrisTinta, Icons.Outlined.Block)
}

@Composable
internal fun textoDePago(estado: EstadoPago): String = when (estado) {
    EstadoPago.APROBADO -> stringResource(R.string.pagos_pago_aprobado)
    EstadoPago.PENDIENTE -> stringResource(R.string.pagos_pago_pendiente)
    EstadoPago.RECHAZADO -> stringResource(R.string.pagos_pago_rechazado)
    EstadoPago.REEMBOLSADO -> stringResource(R.string.pagos_pago_reembolsado)
    EstadoPago.CANCELADO, EstadoPago.DESCONOCIDO -> stringResource(R.string.pagos_pago_cancelado)
}

/** Píldora del último pago a partir de su estado normalizado. */
@Composable
internal fun ChipDePago(estado: EstadoPago, modifier: Modifier = Modifier) {
    // The look and the label come from two separate when blocks over the same state, so a new
    // state needs an entry in both.
    val aspecto = aspectoDePago(estado)
    ChipPago(
        texto = textoDePago(estado),
        icono = aspecto.icono,
        fondo = aspecto.fondo,
        tinta = aspecto.tinta,
        modifier = modifier,
    )
}

/** Píldora de pago "en revisión" (ámbar + Info). */
@Composable
internal fun ChipEnRevision(modifier: Modifier = Modifier) {
    // Uses the same amber as a pending payment but with the Info icon; it does not depend on any
    // EstadoPago value.
    ChipPago(
        texto = stringResource(R.string.pagos_pago_en_revision),
        icono = Icons.Outlined.Info,
        fondo = estadoAmbarFondo,
        tinta = estadoAmbarTinta,
        modifier = modifier,
    )
}

/** Píldora del chip principal de membresía (Activa/Vence/Pago pendiente/…). */
@Composable
internal fun ChipDeMembresia(ui: MembresiaUi, modifier: Modifier = Modifier) {
    // Each chip value fixes its own text, icon and color pair, and only VENCE uses another field
    // of the UI state.
    when (ui.chip) {
        ChipMembresia.ACTIVA -> ChipPago(
            texto = stringResource(R.string.pagos_chip_activa),
            icono = Icons.Outlined.Check,
            fondo = estadoVerdeFondo, tinta = estadoVerdeTinta, modifier = modifier,
        )
        // The short expiry date fills the string's format argument; orEmpty turns a null
        // venceCorto into an empty string, so the call always receives a String.
        ChipMembresia.VENCE -> ChipPago(
            texto = stringResource(R.string.pagos_chip_vence, ui.venceCorto.orEmpty()),
            icono = Icons.Outlined.Schedule,
            fondo = estadoAmbarFondo, tinta = estadoAmbarTinta, modifier = modifier,
        )
        ChipMembresia.PAGO_PENDIENTE -> ChipPago(
            texto = stringResource(R.string.pagos_chip_pendiente),
            icono = Icons.Outlined.Schedule,
            fondo = estadoAmbarFondo, tinta = estadoAmbarTinta, modifier = modifier,
        )
        // Turquoise appears only on this chip, which sets the founder case apart from the green,
        // amber and gray states.
        ChipMembresia.FUNDADOR_GRATIS -> ChipPago(
            texto = stringResource(R.string.pagos_chip_fundador),
            icono = Icons.Outlined.CardGiftcard,
            fondo = estadoTurquesaFondo, tinta = estadoTurquesaTinta, modifier = modifier,
        )
        ChipMembresia.SIN_PAGO -> ChipPago(
            texto = stringResource(R.string.pagos_chip_sin_pago),
            icono = Icons.Outlined.RemoveCircleOutline,
            fondo = estadoGrisFondo, tinta = estadoGrisTinta, modifier = modifier,
        )
    }
}

/**
 * An extension on the plan enum, composable for the same reason as textoDePago; its when covers
 * all three plans with no else.
 */
@Composable
internal fun PlanMembresia.nombreDePlan(): String = when (this) {
    PlanMembresia.MENSUAL -> stringResource(R.string.pagos_plan_mensual)
    PlanMembresia.ANUAL -> stringResource(R.string.pagos_plan_anual)
    PlanMembresia.FUNDADOR -> stringResource(R.string.pagos_plan_fundador)
}

/**
 * Botón de acción de pagos. La diferencia Primaria/Secundaria es el RELLENO
 * (sólido vs borde), no el tamaño. Deshabilitado sin estar cargando se ve gris.
 */
@Composable
internal fun BotonPago(
    texto: String,
    onClick: () -> Unit,
    primario: Boolean,
    icono: ImageVector? = null,
    habilitado: Boolean = true,
    cargando: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val forma = RoundedCornerShape(14.dp)
    // Alto mínimo de 52dp; el botón crece si el rótulo necesita más espacio.
    val base = modifier.fillMaxWidth().heightIn(min = 52.dp).microPresion(pressedScale = 0.98f)
    // A button in the loading state cannot be clicked even when habilitado is true; the visual
    // difference between the two disabled cases is handled in the colors below.
    val activo = habilitado && !cargando
    // One content lambda serves both button styles, so icon, spinner, spacing and text layout are
    // the same in each.
    val contenido: @Composable RowScope.() -> Unit = {
        // Mientras carga, el indicador ocupa el lugar del ícono.
        if (cargando) {
            // The spinner color is set so it stands out from the fill: card color on the solid
            // teal button, teal on the outlined one.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = if (primario) cardBackground else tealPrimary,
                strokeWidth = 2.dp,
            )
        } else if (icono != null) {
            // No tint is given, so the icon takes the button's content color, including the
            // disabled color.
            Icon(icono, contentDescription = null, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = texto,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    if (primario) {
        // Cases: enabled gives teal fill with card-colored text. Loading disables the button but
        // keeps those colors, because the disabled colors repeat them when cargando is true.
        // Disabled without loading switches to botonDeshabilitado with textoSuave.
        Button(
            onClick = onClick,
            modifier = base,
            enabled = activo,
            shape = forma,
            colors = ButtonDefaults.buttonColors(
                containerColor = tealPrimary,
                contentColor = cardBackground,
                // Cargando conserva los colores activos; inactivo por otro
                // motivo baja a gris.
                disabledContainerColor = if (cargando) tealPrimary else botonDeshabilitado,
                disabledContentColor = if (cargando) cardBackground else textoSuave,
            ),
            content = contenido,
        )
    } else {
        // The outlined variant keys its disabled look on habilitado instead of cargando. With
        // habilitado = true and cargando = true, activo is false but the text and border stay
        // teal; with habilitado = false they turn textoSuave and lightGrayBorder.
        OutlinedButton(
            onClick = onClick,
            modifier = base,
            enabled = activo,
            shape = forma,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = cardBackground,
                contentColor = tealPrimary,
                disabledContainerColor = cardBackground,
                disabledContentColor = if (habilitado) tealPrimary else textoSuave,
            ),
            border = BorderStroke(1.5.dp, if (habilitado) tealPrimary else lightGrayBorder),
            content = contenido,
        )
    }
}

/**
 * Aviso con borde + fondo + ícono. Si hay título, va en SemiBold delante del
 * texto; el ícono es decorativo.
 */
@Composable
internal fun AvisoPago(
    titulo: String?,
    texto: String,
    icono: ImageVector,
    fondo: Color,
    borde: Color,
    tinta: Color,
    modifier: Modifier = Modifier,
) {
    val forma = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = forma,
        color = fondo,
        border = BorderStroke(1.dp, borde),
    ) {
        // Centering keeps the icon level with a single-line text and in the middle of a longer
        // one.
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative icon with no description; the meaning is carried by the text.
            Icon(icono, contentDescription = null, modifier = Modifier.size(24.dp), tint = tinta)
            // Title and text form one annotated string, so they wrap together as a single
            // paragraph instead of sitting in two blocks.
            Text(
                text = buildAnnotatedString {
                    // With a null title only texto is added, without the separating space.
                    if (titulo != null) {
                        withStyle(SpanStyle(fontWeight = Semi)) { append(titulo) }
                        append(' ')
                    }
                    append(texto)
                },
                modifier = Modifier.weight(1f),
                color = tinta,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/** Fila etiqueta—valor: etiqueta izquierda, valor derecha, separador inferior. */
@Composable
internal fun FilaDato(etiqueta: String, valor: String) {
    Column {
        // Top alignment keeps the first lines of label and value level when either one wraps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The weights split the width 1 : 1.2. In a 220dp row the label gets 100dp and the
            // value 120dp, and the label's 12dp end padding is taken from its own 100dp.
            Text(
                text = etiqueta,
                modifier = Modifier.weight(1f).padding(end = 12.dp),
                color = textoSuave,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Values align to the end, so they form a right-aligned column across stacked rows.
            Text(
                text = valor,
                modifier = Modifier.weight(1.2f),
                color = darkBlueText,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = Semi),
                textAlign = TextAlign.End,
            )
        }
        // Every row, including the last in a group, ends with this divider.
        HorizontalDivider(color = lineaSuave)
    }
}

/** Enlace de acción secundaria: ícono + leyenda en teal. */
@Composable
internal fun EnlacePago(
    texto: String,
    icono: ImageVector,
    descripcion: String,
    onClick: () -> Unit,
) {
    // The modifier order matters. The 48dp minimum sets the touch height, the clip comes before
    // clickable so the ripple follows the rounded shape, and the padding comes after clickable so
    // it sits inside the touch area. mergeDescendants joins icon and text into one accessibility
    // node whose description is descripcion.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = descripcion }
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own; the merged node above supplies it.
        Icon(icono, contentDescription = null, modifier = Modifier.size(18.dp), tint = tealDark)
        Text(
            text = texto,
            color = tealDark,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, fontWeight = Semi),
        )
    }
}
