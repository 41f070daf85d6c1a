package com.dalverio.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.ImageVector
import coil.compose.AsyncImage
import com.dalverio.app.R
import com.dalverio.app.data.ColorAvatar
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.ui.navigation.EncabezadoLogica
import com.dalverio.app.ui.theme.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Componentes compartidos del portal médico.
 */

/* ========================= Cartón contenedor ========================= */

/**
 * Cartón contenedor plano: borde 1dp, sin elevación, esquina 20dp.
 */
@Composable
fun TarjetaMedico(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    val forma = RoundedCornerShape(20.dp)
    val borde = BorderStroke(1.dp, LightGrayBorder)
    val colores = CardDefaults.cardColors(containerColor = CardBackground)
    val sinElevacion = CardDefaults.cardElevation(defaultElevation = 0.dp)
    // The two Card overloads are kept apart on purpose. Only the one with onClick is clickable and
    // announced as a button, so a card without onClick gets no ripple and no click semantics.
    if (onClick != null) {
        Card(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = forma,
            colors = colores,
            elevation = sinElevacion,
            border = borde,
            content = contenido,
        )
    } else {
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = forma,
            colors = colores,
            elevation = sinElevacion,
            border = borde,
            content = contenido,
        )
    }
}

/* ========================= Encabezado fijo (app movil) ========================= */

/**
 * Encabezado de panel: fila de al menos 64dp con flecha atras (solo si hay [onBack]),
 * icono, titulo+subtitulo y acciones al final, con divisor inferior.
 */
@Composable
fun EncabezadoMedico(
    titulo: String,
    onBack: (() -> Unit)? = null,
    subtitulo: (@Composable () -> Unit)? = null,
    icono: (@Composable () -> Unit)? = null,
    acciones: (@Composable RowScope.() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBackground),
    ) {
        // With a back button the start inset drops to 4dp, because the button's 48dp touch target
        // already leaves space around the 22dp arrow.
        Row(
            // Altura MINIMA 64dp: crece con el texto en tamanio grande (target >= 48dp).
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(start = if (onBack == null) MedidasMedico.margen else 4.dp, end = MedidasMedico.margen),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                // The button is sized to MedidasMedico.tactil, so the touch target stays at that
                // size while the arrow is drawn at 22dp.
                IconButton(onClick = onBack, modifier = Modifier.size(MedidasMedico.tactil)) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.atras),
                        tint = DarkBlueText,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            if (icono != null) {
                icono()
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the title column whatever the icon and actions leave over. A long
            // title wraps, and then ellipsizes, instead of pushing the actions off the row.
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                // Dos lineas antes de elipsar (no recorta el nombre completo).
                Text(
                    titulo,
                    style = MaterialTheme.typography.titleLarge,
                    color = DarkBlueText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                subtitulo?.invoke()
            }
            // The actions receive this RowScope, so they can use weight or align inside the header
            // row.
            acciones?.invoke(this)
        }
        HorizontalDivider(color = LightGrayBorder)
    }
}

/* ========================= Componentes compartidos del patron movil ========================= */

/**
 * Cabecera de marca con degradado y bloque inferior curvo. Envuelve su
 * contenido en una columna con statusBarsPadding y esquinas grandes abajo
 * a la izquierda y a la derecha. El degradado cubre toda la franja del status bar y
 * el contenido empieza justo debajo.
 */
@Composable
fun CabeceraDegradado(
    modifier: Modifier = Modifier,
    paddingBottom: Dp = 24.dp,
    paddingTop: Dp = 20.dp,
    paddingStart: Dp = 20.dp,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    val forma = RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)
    // The drawBehind sits before statusBarsPadding and padding in the chain, so it paints the full
    // box, status bar strip included. Moved after them, the gradient would start below the status
    // bar and leave that strip unpainted.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // The end point depends only on the width, so the gradient keeps the same slope
                // whatever the header's height. For a 400px width it ends at (400, 107.2). Past
                // that point the brush repeats the last stop.
                val degradado = Brush.linearGradient(
                    colorStops = *EncabezadoLogica.PARADAS.toTypedArray(),
                    start = Offset.Zero,
                    end = Offset(size.width, size.width * 0.268f),
                )
                drawOutline(forma.createOutline(size, layoutDirection, this), degradado)
            }
            .statusBarsPadding()
            .padding(start = paddingStart, end = 20.dp, top = paddingTop, bottom = paddingBottom),
        content = contenido,
    )
}

/**
 * Avatar circular con iniciales y halo, para la cabecera.
 */
@Composable
fun AvatarHalo(nombre: String, tamano: Dp = 60.dp) {
    Box(
        modifier = Modifier
            .size(tamano)
            .background(TextoSobreOscuro, CircleShape)
            .border(3.dp, HaloBorde, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            iniciales(nombre),
            style = MaterialTheme.typography.headlineSmall,
            color = TealPrimary,
        )
    }
}

/**
 * Boton principal reutilizable. Altura >= 48dp, sin elevacion de sombra.
 * El color de fondo es configurable; por defecto el Teal de marca.
 */
@Composable
fun BotonPrincipal(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    habilitado: Boolean = true,
    colorFondo: Color = TealPrimary,
) {
    Button(
        onClick = onClick,
        enabled = habilitado,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colorFondo,
            contentColor = CardBackground,
            disabledContainerColor = BotonDeshabilitado,
            disabledContentColor = TextoSuave,
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, disabledElevation = 0.dp),
        modifier = modifier.heightIn(min = MedidasMedico.tactil),
    ) {
        BotonPrincipalContenido(icono, texto)
    }
}

/**
 * Boton secundario: contorno del color dado sobre fondo de tarjeta, misma altura >= 48dp.
 */
@Composable
fun BotonSecundario(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    colorBorde: Color = TealPrimary,
) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = CardBackground,
            contentColor = colorBorde,
        ),
        border = BorderStroke(1.5.dp, colorBorde),
        modifier = modifier.heightIn(min = MedidasMedico.tactil),
    ) {
        if (icono != null) {
            // The icon has no description because the text next to it already labels the button.
            Icon(icono, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(texto, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    }
}

/**
 * Enlace de accion de tarjeta: >= 48dp alto.
 */
@Composable
fun EnlaceTarjeta(texto: String, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = MedidasMedico.tactil),
    ) {
        Text(
            texto,
            color = TealPrimary,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Etiqueta de seccion (PACIENTES / HOY / ...). semantics { heading() }
 * para TalkBack.
 */
@Composable
fun EtiquetaSeccion(texto: String, modifier: Modifier = Modifier) {
    Text(
        texto.uppercase(),
        style = MaterialTheme.typography.labelMedium,
        color = TextoSuave,
        modifier = modifier.semantics { heading() },
    )
}

/**
 * Iniciales (1-2) del nombre; ignora palabras con '@'. Si no queda ninguna,
 * usa el primer caracter o "?".
 */
fun iniciales(nombre: String): String =
    nombre.trim()
        .split("\\s+".toRegex())
        .filter { it.isNotEmpty() && !it.contains('@') }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { nombre.trim().firstOrNull()?.uppercase() ?: "?" }

/* Pares de tonos (fondo, tinta) para avatares coloreados por persona; el
   índice lo calcula ColorAvatar. */
private val PALETA_AVATAR = listOf(
    TealLight to TealDark,
    PinkRibbonLight to PinkRibbonDark,
    AvisoFondo to AvisoTexto,
    ChipDoctoraliaFondo to ChipDoctoraliaTexto,
    WhatsAppGreenLight to VerdeTexto,
)

/**
 * The index from ColorAvatar is used directly. It must stay within 0..4 for the five pairs, or the
 * list access throws IndexOutOfBoundsException.
 */
fun coloresAvatar(nombre: String): Pair<Color, Color> = PALETA_AVATAR[ColorAvatar.indice(nombre)]

/**
 * Avatar con iniciales. Si llega [imagenUrl], dibuja la imagen en círculo con
 * Coil en lugar de las iniciales.
 * Por defecto usa el fondo TealLight + tinta teal de marca; con
 * [coloreado] adopta un color por persona. El `contentDescription`
 * es null: el avatar es decorativo.
 */
@Composable
fun AvatarIniciales(
    nombre: String,
    tamano: Dp = 44.dp,
    imagenUrl: String? = null,
    coloreado: Boolean = false,
) {
    val (fondo, tinta) = if (coloreado) coloresAvatar(nombre) else TealLight to TealPrimary
    // A blank URL counts as absent, so the initials are shown.
    if (!imagenUrl.isNullOrBlank()) {
        AsyncImage(
            model = imagenUrl,
            contentDescription = null,
            modifier = Modifier.size(tamano).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = Modifier.size(tamano).background(fondo, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                iniciales(nombre),
                color = tinta,
                style = if (tamano >= 56.dp) {
                    MaterialTheme.typography.headlineSmall
                } else {
                    MaterialTheme.typography.titleMedium
                },
            )
        }
    }
}

/**
 * Chip de estado: texto en píldora con el fondo y la tinta dados.
 */
@Composable
fun ChipEstado(texto: String, fondo: Color, tinta: Color, modifier: Modifier = Modifier) {
    Surface(
        shape = RoundedCornerShape(50),
        color = fondo,
        modifier = modifier,
    ) {
        Text(
            texto,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            color = tinta,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/**
 * Chip de estado de una cita: etiqueta y colores según el estado visible.
 */
@Composable
fun ChipCita(estado: ConsultorioLogica.EstadoCitaVisible, modifier: Modifier = Modifier) {
    // The when has no else branch. A new EstadoCitaVisible value stops compilation here until it
    // gets its label and colours.
    val (etiqueta, fondo, tinta) = when (estado) {
        ConsultorioLogica.EstadoCitaVisible.POR_APROBAR -> Triple(R.string.cita_por_aprobar, AvisoFondo, AvisoTexto)
        ConsultorioLogica.EstadoCitaVisible.AGENDADA -> Triple(R.string.cal_estado_agendada, WhatsAppGreenLight, VerdeTexto)
        ConsultorioLogica.EstadoCitaVisible.ATENDIDA -> Triple(R.string.cal_estado_atendida, ChipUnselectedBg, GrayText)
        ConsultorioLogica.EstadoCitaVisible.NO_ASISTIO -> Triple(R.string.cal_no_asistio, ChipUnselectedBg, GrayText)
        ConsultorioLogica.EstadoCitaVisible.CANCELADA_MEDICO -> Triple(R.string.cal_estado_cancelada_medico, EmergencyRedLight, EmergencyRed)
        ConsultorioLogica.EstadoCitaVisible.CANCELADA_PACIENTE -> Triple(R.string.cal_estado_cancelada_paciente, EmergencyRedLight, EmergencyRed)
    }
    ChipEstado(stringResource(etiqueta), fondo, tinta, modifier)
}

/**
 * Barra inferior del médico con 4 destinos; el destino activo usa el icono
 * relleno y el indicador de la barra.
 */
@Composable
fun BarraMedico(
    activo: DestinoMedico,
    sinLeer: Int = 0,
    onDestino: (DestinoMedico) -> Unit,
) {
    data class Item(val destino: DestinoMedico, val texto: Int, val icono: ImageVector, val iconoLleno: ImageVector)

    val items = listOf(
        Item(DestinoMedico.PANEL, R.string.nav_medico_panel, Icons.Outlined.Dashboard, Icons.Filled.Dashboard),
        Item(DestinoMedico.CONVERSACIONES, R.string.nav_medico_chats, Icons.Outlined.ChatBubbleOutline, Icons.Filled.ChatBubble),
        Item(DestinoMedico.CITAS, R.string.nav_medico_citas, Icons.Outlined.EventAvailable, Icons.Filled.EventAvailable),
        Item(DestinoMedico.CUENTA, R.string.tu_cuenta, Icons.Outlined.PersonOutline, Icons.Filled.Person),
    )

    // Altura MÍNIMA (no fija) para que crezca con el texto grande.
    NavigationBar(
        containerColor = CardBackground,
        windowInsets = NavigationBarDefaults.windowInsets,
        modifier = Modifier.heightIn(min = 72.dp),
    ) {
        items.forEach { item ->
            val seleccionado = activo == item.destino
            // The selected destination swaps to the filled icon. sinLeer goes to every item
            // together with its destino.
            NavigationBarItem(
                selected = seleccionado,
                onClick = { onDestino(item.destino) },
                icon = {
                    BarraMedicoIcono(
                        destino = item.destino,
                        sinLeer = sinLeer,
                        icono = if (seleccionado) item.iconoLleno else item.icono,
                    )
                },
                label = { BarraMedicoEtiqueta(item.texto) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = TealDark,
                    selectedTextColor = TealDark,
                    indicatorColor = IndicadorBarra,
                    unselectedIconColor = GrayText,
                    unselectedTextColor = GrayText,
                ),
            )
        }
    }
}

/**
 * Tira de días: una pastilla por día con el nombre abreviado y el número.
 * Con [desplazable] la fila se desplaza en horizontal con separación fija;
 * si no, los días se reparten a lo ancho. La pastilla activa toma el Teal de marca.
 *
 * Accesibilidad: cada pastilla describe la fecha completa, su estado Selected
 * y, si el día tiene citas, lo indica.
 */
@Composable
fun TiraDias(
    dias: List<Long>,
    seleccionado: Long?,
    zona: TimeZone,
    conCitas: Set<Long> = emptySet(),
    desplazable: Boolean = false,
    elegir: (Long) -> Unit,
) {
    // Each formatter gets zona so the millis turn into the same calendar day that dias was built
    // for. With the device zone, a day near midnight could show the neighbouring weekday and
    // number.
    fun fmt(patron: String) = SimpleDateFormat(patron, Locale.getDefault()).apply { timeZone = zona }

    val letraDia = fmt("EEE")
    val numeroDia = fmt("d")
    val textoAccesible = fmt("EEEE d MMMM")
    // In scroll mode horizontalScroll gives the Row unbounded width, where SpaceBetween has no
    // spare space to share out, so spacedBy(8dp) is used instead. The padding comes after the
    // scroll, so the margins scroll with the pills.
    Column(modifier = Modifier.fillMaxWidth().background(CardBackground)) {
        // Cada pastilla tiene ancho fijo (48dp): se reparten a lo ancho (spaceBetween)
        // o, si la tira es desplazable, van separadas 8dp con scroll horizontal.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (desplazable) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = MedidasMedico.margen, vertical = 12.dp),
            horizontalArrangement = if (desplazable) Arrangement.spacedBy(8.dp) else Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Both the selection and the dot use exact Long equality. seleccionado and every key
            // of conCitas must be the very same millisecond values as the entries of dias, or no
            // pill matches. A null seleccionado leaves every pill unselected.
            dias.forEach { fecha ->
                val esActivo = fecha == seleccionado
                val dia = Date(fecha)
                val tieneCitas = fecha in conCitas
                val etiquetaCitas = if (tieneCitas) stringResource(R.string.tira_con_citas) else ""
                Surface(
                    onClick = { elegir(fecha) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (esActivo) TealPrimary else ChipUnselectedBg,
                    modifier = Modifier
                        .width(48.dp)
                        .heightIn(min = 60.dp) // crece con el texto grande
                        .semantics {
                            // In a Spanish locale the description reads like "lunes 3 marzo",
                            // followed by ", " and the tira_con_citas text when the day has citas.
                            contentDescription = textoAccesible.format(dia) +
                                if (tieneCitas) ", " + etiquetaCitas else ""
                            selected = esActivo
                        },
                ) {
                    // The dot below the number is always laid out and made transparent when the
                    // day has no citas. This keeps every pill the same height, with or without
                    // citas.
                    Column(
                        modifier = Modifier.padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Some locales end abbreviations with a period. For example, "lun."
                        // becomes "Lun" after the trim and the capitalisation.
                        val letra = letraDia.format(dia).trimEnd('.')
                        Text(
                            letra.replaceFirstChar { it.uppercase() },
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (esActivo) CardBackground else GrayText,
                        )
                        Text(
                            numeroDia.format(dia),
                            style = MaterialTheme.typography.headlineSmall,
                            color = if (esActivo) CardBackground else DarkBlueText,
                        )
                        // Punto que indica que el día tiene citas.
                        Box(
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .size(6.dp)
                                .background(
                                    if (!tieneCitas) Color.Transparent else if (esActivo) CardBackground else TealPrimary,
                                    CircleShape,
                                ),
                        )
                    }
                }
            }
        }
        HorizontalDivider(color = LightGrayBorder)
    }
}
