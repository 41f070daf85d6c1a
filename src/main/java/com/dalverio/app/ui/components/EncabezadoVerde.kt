package com.dalverio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.IdiomaPrefs
import com.dalverio.app.ui.navigation.EncabezadoLogica
import com.dalverio.app.ui.navigation.VarianteEncabezado
import com.dalverio.app.ui.theme.encabezadoCirculo
import com.dalverio.app.ui.theme.estadoPendientePunto
import com.dalverio.app.ui.theme.haloBorde
import com.dalverio.app.ui.theme.tealDark
import com.dalverio.app.ui.theme.tealLight
import com.dalverio.app.ui.theme.tealPrimary
import com.dalverio.app.ui.theme.textoSobreOscuro

/**
 * Encabezado verde sobre [CabeceraDegradado]: una fila con la flecha de
 * retorno opcional, el bloque de texto y las acciones, y debajo el [pie].
 *
 * Slots:
 *  - [titulo]: el título principal, marcado como encabezado para la
 *    accesibilidad.
 *  - [onBack]: si no es null se muestra [FlechaAtrasVerde] al inicio.
 *  - [subtitulo]: debajo del título.
 *  - [estado]: en CHAT sustituye al [subtitulo].
 *  - [acciones]: contenido al final de la misma fila.
 *  - [inicio]: en CHAT, contenido antes del título.
 *  - [pie]: contenido dentro del bloque, después de la fila.
 *
 * Escala de fuentes:
 *  - [VarianteEncabezado.CHAT] -> `titleLarge` a 18sp SemiBold, una línea.
 *  - [VarianteEncabezado.DETALLE] -> sobretítulo `labelSmall` 12sp en
 *    mayúsculas y título `titleLarge` 20sp SemiBold de hasta 2 líneas.
 *  - Resto -> `headlineMedium` a 26sp SemiBold, una línea.
 *
 * El ancho máximo del texto se calcula con `EncabezadoLogica.anchoTextoMaxDp`
 * contra el ancho real de la pantalla (LocalConfiguration).
 */
@Composable
fun EncabezadoVerde(
    variante: VarianteEncabezado,
    titulo: String,
    modifier: Modifier = Modifier,
    subtitulo: String? = null,
    /** Sobretítulo en mayúsculas sobre [titulo]; solo lo usa la variante
     *  DETALLE. Ignorado en las demás variantes. */
    sobretitulo: String? = null,
    onBack: (() -> Unit)? = null,
    inicio: (@Composable () -> Unit)? = null,
    estado: (@Composable () -> Unit)? = null,
    acciones: (@Composable RowScope.() -> Unit)? = null,
    pie: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // maxTexto subtracts the arrow's touch size, MedidasMedico.tactil, for FlechaAtrasVerde.
    val horizontal = if (onBack != null) 8.dp else 20.dp
    // The cap is worked out from the whole screen width, not the header's own width. Inside a
    // narrower container the cap does not shrink, and weight(1f) is what limits the text.
    val anchoPantalla = LocalConfiguration.current.screenWidthDp

    // Ancho máximo del texto: descuenta la flecha de retorno y `extra`.
    fun maxTexto(extra: Float): Dp =
        EncabezadoLogica.anchoTextoMaxDp(
            anchoPantalla,
            horizontal.value,
            extra + (if (onBack != null) MedidasMedico.tactil.value else 0f),
        ).dp

    when (variante) {
        VarianteEncabezado.CHAT -> {
            CabeceraDegradado(
                modifier,
                14.dp,
                6.dp,
                horizontal,
            ) {
                // With inicio present the text cap is 56dp narrower. That is the 12dp spacer plus
                // 44dp, the default AvatarEncabezado size. An inicio of a different width needs a
                // different reserve. For example, with a back arrow and inicio, anchoTextoMaxDp
                // gets (screen width, 8, 104).
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onBack != null) FlechaAtrasVerde(onBack)
                    if (inicio != null) {
                        inicio()
                        Spacer(Modifier.width(12.dp))
                    }
                    // weight(1f) gives the text whatever the arrow, inicio and acciones leave
                    // over. The widthIn cap from maxTexto applies on top of that, so the smaller
                    // of the two wins.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Con [inicio] presente se reservan además 56dp.
                        Column(
                            modifier = Modifier.widthIn(
                                max = maxTexto(if (inicio != null) 56f else 0f),
                            ),
                        ) {
                            Text(
                                titulo,
                                style = MaterialTheme.typography.titleLarge.copy(
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 24.sp,
                                ),
                                color = textoSobreOscuro,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.semantics { heading() },
                            )
                            // In CHAT, when both are given, estado is shown and subtitulo is
                            // dropped. Only this branch reads estado and inicio; DETALLE and the
                            // default variant ignore both.
                            if (estado != null) estado()
                            else if (subtitulo != null) {
                                TextoSecundarioVerde(subtitulo, 13.sp)
                            }
                        }
                    }
                    if (acciones != null) {
                        Spacer(Modifier.width(8.dp))
                        acciones()
                    }
                }
                // pie runs with the ColumnScope that CabeceraDegradado gives its content. It
                // therefore sits below the row, inside the same gradient block.
                pie?.invoke(this)
            }
        }

        VarianteEncabezado.DETALLE -> {
            CabeceraDegradado(
                modifier,
                16.dp,
                6.dp,
                horizontal,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onBack != null) FlechaAtrasVerde(onBack)
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Only DETALLE adds this 4dp vertical padding around the text block.
                        Column(
                            Modifier
                                .widthIn(max = maxTexto(0f))
                                .padding(vertical = 4.dp),
                        ) {
                            // Kotlin's uppercase() is locale-invariant, so the overline does not
                            // follow the chosen language's casing rules. Only titulo, not the
                            // overline, is marked as a heading.
                            if (sobretitulo != null) {
                                Text(
                                    sobretitulo.uppercase(),
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        letterSpacing = 1.sp,
                                        lineHeight = 16.sp,
                                    ),
                                    color = textoSobreOscuro,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Hasta 2 líneas para nombres largos.
                            Text(
                                titulo,
                                style = MaterialTheme.typography.titleLarge.copy(
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 26.sp,
                                ),
                                color = textoSobreOscuro,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.semantics { heading() },
                            )
                            if (subtitulo != null) {
                                TextoSecundarioVerde(subtitulo, 14.sp)
                            }
                        }
                    }
                    if (acciones != null) {
                        Spacer(Modifier.width(8.dp))
                        acciones()
                    }
                }
                pie?.invoke(this)
            }
        }

        else -> {
            CabeceraDegradado(
                modifier,
                20.dp,
                12.dp,
                horizontal,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onBack != null) FlechaAtrasVerde(onBack)
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Column(
                            modifier = Modifier.widthIn(max = maxTexto(0f)),
                        ) {
                            Text(
                                titulo,
                                style = MaterialTheme.typography.headlineMedium.copy(
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 32.sp,
                                ),
                                color = textoSobreOscuro,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.semantics { heading() },
                            )
                            if (subtitulo != null) {
                                TextoSecundarioVerde(subtitulo, 14.sp)
                            }
                        }
                    }
                    if (acciones != null) {
                        Spacer(Modifier.width(8.dp))
                        acciones()
                    }
                }
                pie?.invoke(this)
            }
        }
    }
}

/**
 * Línea secundaria de una sola línea bajo el título, con interlineado
 * de `tamano + 6` sp.
 */
@Composable
private fun TextoSecundarioVerde(
    texto: String,
    tamano: TextUnit,
) {
    // Worked numbers: 13sp gives a 19sp line height and 14sp gives 20sp. tamano.value is
    // reinterpreted as sp, so callers must pass sp units.
    Text(
        texto,
        style = MaterialTheme.typography.bodyLarge.copy(
            fontSize = tamano,
            lineHeight = (tamano.value + 6).sp,
        ),
        color = textoSobreOscuro,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Barra de progreso fina sobre el fondo verde, con 12dp de margen
 * izquierdo y 10dp arriba. Compone sobre [BarraFina].
 */
@Composable
fun BarraProgresoVerde(
    progreso: Float,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and the padding is added after it. The track uses the same
    // color as the bar at 28% alpha.
    BarraFina(
        progreso,
        modifier.padding(start = 12.dp, top = 10.dp),
        textoSobreOscuro,
        textoSobreOscuro.copy(alpha = 0.28f),
    )
}

/** Flecha de retorno sobre el fondo verde, con el tamaño táctil del rol. */
@Composable
fun FlechaAtrasVerde(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        modifier = Modifier.size(MedidasMedico.tactil),
    ) {
        // The 22dp icon sits centered in the tactil-sized IconButton, which gives it its touch
        // area.
        com.dalverio.app.ui.components.icons.IcFlechaAtras(
            contentDescription = stringResource(R.string.atras),
            tint = textoSobreOscuro,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * Acción circular sobre el fondo verde: placa de 44dp con el ícono en
 * blanco, dentro de un área táctil de [MedidasMedico.tactil].
 */
@Composable
fun CirculoAccion(
    icono: ImageVector,
    descripcion: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `Role.Button` para que TalkBack lo anuncie como botón.
    Box(
        modifier = modifier
            .size(MedidasMedico.tactil)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Click and clip sit on the outer box. The ripple and the touch target cover the full
        // tactil circle, while only the 44dp plate is painted.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(encabezadoCirculo, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icono,
                contentDescription = descripcion,
                modifier = Modifier.size(22.dp),
                tint = textoSobreOscuro,
            )
        }
    }
}

/**
 * Botón claro sobre el fondo verde (píldora clara con ícono y texto
 * verdes). El ancho lo da el modifier del llamador. Con `soloIcono`
 * muestra solo el ícono y usa el texto como descripción.
 */
@Composable
fun BotonClaroVerde(
    texto: String,
    icono: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    soloIcono: Boolean = false,
) {
    // Área táctil mínima alrededor de la píldora visual de 40dp.
    Box(
        modifier = modifier
            .heightIn(min = MedidasMedico.tactil)
            .clip(RoundedCornerShape(24.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 20dp corner is half the 40dp height, so the background is a pill. In icon-only mode,
        // 11 + 18 + 11 = 40dp wide, which makes it a circle.
        Row(
            modifier = Modifier
                .height(40.dp)
                .background(textoSobreOscuro, RoundedCornerShape(20.dp))
                .padding(horizontal = if (soloIcono) 11.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Solo el modo icónico describe el ícono; si no, ya lo dice el texto.
            val descripcion = if (soloIcono) texto else null
            Icon(
                icono,
                contentDescription = descripcion,
                modifier = Modifier.size(18.dp),
                tint = tealDark,
            )
            if (!soloIcono) {
                Spacer(Modifier.width(6.dp))
                Text(
                    texto,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = tealDark,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Avatar circular con borde, con las iniciales del nombre. */
@Composable
fun AvatarEncabezado(
    nombre: String,
    tamano: Dp = 44.dp,
) {
    // The 3dp border is drawn inside the size on top of the fill. The initials stay at 15sp
    // whatever tamano is.
    Box(
        modifier = Modifier
            .size(tamano)
            .background(tealLight, CircleShape)
            .border(3.dp, haloBorde, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            iniciales(nombre),
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            color = tealPrimary,
        )
    }
}

/** Estado del último mensaje del chat: punto de color y etiqueta.
 *  `ConsultorioLogica.EstadoChat.SIN_MENSAJES` no muestra nada. Los
 *  cambios se anuncian como región viva. */
@Composable
fun EstadoChatSobreVerde(
    estado: ConsultorioLogica.EstadoChat,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no node at all, so the caller's layout gets no space and no live
    // region for this state.
    if (estado == ConsultorioLogica.EstadoChat.SIN_MENSAJES) return
    // else catches every state other than PENDIENTE and VISTO, since SIN_MENSAJES has already
    // returned. Any new EstadoChat value would show the "respondida" label.
    val (color, textoId) = when (estado) {
        ConsultorioLogica.EstadoChat.PENDIENTE -> estadoPendientePunto to R.string.chat_estado_pendiente
        ConsultorioLogica.EstadoChat.VISTO -> haloBorde to R.string.chat_estado_visto
        else -> textoSobreOscuro to R.string.chat_estado_respondida
    }
    // A polite live region makes TalkBack announce label changes without interrupting current
    // speech.
    Row(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(textoId),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 13.sp, lineHeight = 18.sp),
            color = textoSobreOscuro,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Selector de idioma ES/EN: un [CirculoAccion] con el globo que abre un
 *  menú; elegir un idioma distinto al actual lo guarda en [IdiomaPrefs]. */
@Composable
fun CirculoIdioma(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var abierto by remember { mutableStateOf(false) }
    // This is read again on every recomposition and is not remembered. The codes in opciones must
    // equal the stored values exactly, or codigo != actual is always true.
    val actual = IdiomaPrefs.leer(context)
    val opciones = listOf("es" to R.string.idioma_es, "en" to R.string.idioma_en)

    Box(modifier = modifier) {
        CirculoAccion(
            Icons.Outlined.Language,
            stringResource(R.string.idioma),
            onClick = { abierto = true },
        )

        // Tapping an item closes the menu first and only then saves. Picking the current language
        // just closes it.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            opciones.forEach { (codigo, textoId) ->
                DropdownMenuItem(
                    text = { TextoIdioma(textoId, codigo, actual) },
                    onClick = {
                        abierto = false
                        if (codigo != actual) IdiomaPrefs.cambiar(context, codigo)
                    },
                    // Alto táctil mínimo para cada opción.
                    modifier = Modifier.heightIn(min = MedidasMedico.tactil),
                )
            }
        }
    }
}
