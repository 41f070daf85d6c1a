/*
 * Builds the home screen in Jetpack Compose: a header from CabeceraDegradado with logo, app name,
 * language and favorites circles and an account button, then an emergency button and cause card, a
 * two-column grid of category cards per catalog group, one featured blog card, and optional
 * sign-up and appear cards. HomeScreen reads Catalogo groups, the first BlogSemanal note and the
 * PacientesRepository session. Each tap becomes a caller-supplied callback, so navigation stays
 * outside this screen. The private id-to-resource functions at the end pick localized titles and
 * names, and each falls back to a default resource for unknown ids.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CrisisAlert
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.BlogSemanal
import com.dalverio.app.data.Catalogo
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.MedicalCategory
import com.dalverio.app.ui.components.AvatarEncabezado
import com.dalverio.app.ui.components.BotonSecundario
import com.dalverio.app.ui.components.CabeceraDegradado
import com.dalverio.app.ui.components.CirculoAccion
import com.dalverio.app.ui.components.CirculoIdioma
import com.dalverio.app.ui.components.TarjetaCausaPrincipal
import com.dalverio.app.ui.components.TarjetaQuieroAparecer
import com.dalverio.app.ui.components.TituloInstrumento
import com.dalverio.app.ui.motion.microEntrada
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.theme.CardBackground
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.HaloBorde
import com.dalverio.app.ui.theme.DalveRioTheme
import com.dalverio.app.ui.theme.TealBackground
import com.dalverio.app.ui.theme.TealLight
import com.dalverio.app.ui.theme.TealPrimary
import com.dalverio.app.ui.theme.TextoSobreOscuro
import com.dalverio.app.ui.theme.Vidrio

/**
 * Callbacks with defaults do nothing when tapped; onAltaClick is the only nullable one, and when
 * it is null its button and following spacer are not composed at all.
 */
@Composable
fun HomeScreen(
    onCategoryClick: (MedicalCategory) -> Unit,
    onUrgencyClick: () -> Unit,
    onCauseClick: () -> Unit,
    onDoctorClick: (Doctor) -> Unit,
    onBlogClick: (String) -> Unit,
    onContactClick: (Doctor) -> Unit,
    onAccesoClick: () -> Unit = {},
    onExtraClick: () -> Unit = {},
    onFavoritosClick: () -> Unit = {},
    onQuieroAparecerClick: () -> Unit = {},
    onAltaClick: (() -> Unit)? = null,
) {
    // The one scroll state is attached to the outer Column, so header, cluster, grid and blog card
    // all scroll together as a single page.
    val scroll = rememberScrollState()
    val foco = LocalFocusManager.current
    // Requires BlogSemanal.notas to be non-empty, since first() throws on an empty collection;
    // only this one note is ever shown.
    val nota = BlogSemanal.notas.first()
    // collectAsState recomposes the screen whenever the session flow emits, so the account button
    // switches between icon and avatar without reopening the screen; sesion may be null when
    // nobody is signed in.
    val sesion by PacientesRepository.sesion.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TealBackground)
            .verticalScroll(scroll)
            .padding(bottom = 24.dp),
    ) {
        // The null first argument and the session name (itself null when there is no session) go
        // to ConsultorioLogica; only whether the result is blank is used below, to choose icon or
        // avatar.
        val nombreSesion = ConsultorioLogica.nombreParaConversacion(null, sesion?.nombre)
        CabeceraDegradado(Modifier, 44.dp, 12.dp) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(CardBackground, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_midoc_symbol),
                        contentDescription = stringResource(R.string.logo_descripcion),
                        modifier = Modifier.size(32.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the title block whatever width the logo and the right-hand
                // circles leave, so long names ellipsize instead of pushing the buttons off
                // screen.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.app_name),
                        color = TextoSobreOscuro,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 22.sp,
                        ),
                    )
                    // uppercase() with no locale argument uses the device's default locale for
                    // case mapping.
                    Text(
                        text = stringResource(R.string.kicker_ciudad).uppercase(),
                        color = TextoSobreOscuro,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.sp,
                    )
                }
                CirculoIdioma()
                CirculoAccion(
                    icono = Icons.Outlined.FavoriteBorder,
                    descripcion = stringResource(R.string.nav_favoritos),
                    onClick = { foco.clearFocus(); onFavoritosClick() },
                )
                val etiquetaCuenta = stringResource(R.string.tu_cuenta)
                // The outer 48dp circle is the clickable target, while the visible content inside
                // is at most 44dp, so the touch area is slightly larger than what is drawn.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable(role = Role.Button) { foco.clearFocus(); onAccesoClick() },
                    contentAlignment = Alignment.Center,
                ) {
                    // Blank name means no usable session name: a generic account icon is shown,
                    // labelled with etiquetaCuenta; otherwise the avatar built from the name is
                    // shown.
                    if (nombreSesion.isBlank()) {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .background(TealLight, CircleShape)
                                .border(3.dp, HaloBorde, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.AccountCircle,
                                contentDescription = etiquetaCuenta,
                                modifier = Modifier.size(24.dp),
                                tint = TealPrimary,
                            )
                        }
                    } else {
                        // AvatarEncabezado receives only the name, so this wrapper attaches the
                        // account label for screen readers in the avatar branch.
                        Box(
                            modifier = Modifier.semantics {
                                contentDescription = etiquetaCuenta
                            },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            AvatarEncabezado(nombreSesion)
                        }
                    }
                }
            }
        }

        // subirSobreCabecera(28.dp) is applied before the horizontal padding; the emergency button
        // and cause card share this column.
        Column(
            modifier = Modifier
                .subirSobreCabecera(28.dp)
                .padding(horizontal = 20.dp),
        ) {
        // ── Action cluster ───────────────────────────────────────────────
        BotonUrgencias(onClick = { foco.clearFocus(); onUrgencyClick() })

        Spacer(Modifier.height(16.dp))

        TarjetaCausaPrincipal(onConocer = { foco.clearFocus(); onCauseClick() })
        }

        // ── Main category grid ───────────────────────────────────────────
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            // For each group: no top gap for "citas" and 22dp otherwise; "citas" gets the
            // directory kicker and never a subtitle, and other groups get a subtitle only when
            // grupo.texto is non-blank. The shown subtitle comes from textoGrupo's resource, not
            // from grupo.texto itself, which only gates it.
            Catalogo.grupos.forEach { grupo ->
                Spacer(Modifier.height(if (grupo.id == "citas") 0.dp else 22.dp))
                TituloInstrumento(
                    stringResource(tituloGrupo(grupo.id)),
                    superior = if (grupo.id == "citas") stringResource(R.string.kicker_directorio) else null,
                    subtitulo = if (grupo.texto.isBlank() || grupo.id == "citas") null else stringResource(textoGrupo(grupo.id)),
                )
                Spacer(Modifier.height(14.dp))
                val categorias = Catalogo.categoriasDe(grupo.id)
                // chunked(2) pairs the categories into rows; with 5 categories the rows hold 2, 2
                // and 1 cards.
                categorias.chunked(2).forEach { fila ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        fila.forEach { categoria ->
                            val modelo = categoria.aMedical().copy(
                                name = stringResource(nombreCategoria(categoria.id)),
                            )
                            CategoryButton(
                                category = modelo,
                                onClick = {
                                    foco.clearFocus()
                                    onCategoryClick(categoria.aMedical())
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .microEntrada(categorias.indexOf(categoria) + 1),
                            )
                        }
                        // A lone card in the last row would otherwise take the full width; the
                        // weighted spacer keeps it at half width like the others.
                        if (fila.size == 1) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }

            Spacer(Modifier.height(22.dp))
            TituloInstrumento(
                stringResource(R.string.lectura_titulo),
                superior = stringResource(R.string.blog_kicker),
            )
            Spacer(Modifier.height(12.dp))
            // The whole card opens the note by its id. The picture is a fixed drawable, while the
            // date and title below come from nota.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .microEntrada(2)
                    .microPresion()
                    .clickable { onBlogClick(nota.id) },
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Vidrio),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, HaloBorde),
            ) {
                Column {
                    Image(
                        painter = painterResource(R.drawable.blog_hidratacion),
                        contentDescription = stringResource(R.string.img_blog_hidratacion),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(128.dp),
                        contentScale = ContentScale.Crop,
                    )
                    Column(modifier = Modifier.padding(16.dp)) {
                        // nota.cuando and nota.titulo are string resource ids, resolved here so
                        // they follow the current language.
                        Text(
                            stringResource(nota.cuando),
                            color = TealPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.6.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            stringResource(nota.titulo),
                            color = DarkBlueText,
                            fontSize = 17.sp,
                            lineHeight = 22.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                stringResource(R.string.blog_leer),
                                color = TealPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The arrow is decorative (null description); the "read" text beside
                            // it carries the meaning for screen readers.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowForward,
                                contentDescription = null,
                                tint = TealPrimary,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(22.dp))
            // The lambda is passed straight through as the button's onClick, and the 14dp gap is
            // added only when the button exists.
            onAltaClick?.let {
                BotonSecundario(
                    texto = stringResource(R.string.alta_app_mi_consultorio),
                    onClick = it,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(14.dp))
            }
            // This bottom padding adds to the outer Column's own 24dp bottom padding, so the page
            // ends with 48dp of space.
            TarjetaQuieroAparecer(
                onClick = onQuieroAparecerClick,
                modifier = Modifier.padding(bottom = 24.dp),
            )
        }
    }
}

/**
 * Full-width red button whose minimum height of 52dp lets a two-line label grow the button instead
 * of being squeezed.
 */
@Composable
fun BotonUrgencias(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = EmergencyRed,
            contentColor   = TextoSobreOscuro,
        ),
    ) {
        Row(
            verticalAlignment   = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon has no description because the label text next to it already names the
            // action.
            Icon(
                imageVector        = Icons.Filled.CrisisAlert,
                contentDescription = null,
                modifier           = Modifier.size(18.dp),
                tint               = TextoSobreOscuro,
            )
            // Longer labels wrap to at most two lines; with no overflow set, text beyond that is
            // clipped rather than ellipsized.
            Text(
                text       = stringResource(R.string.urgencias_boton),
                fontWeight = FontWeight.Bold,
                fontSize   = 12.sp,
                softWrap   = true,
                maxLines   = 2,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * Renders the emergency button inside the app theme with a no-op click, for the design preview
 * only.
 */
@Preview
@Composable
private fun BotonUrgenciasPreview() {
    DalveRioTheme {
        BotonUrgencias(onClick = {})
    }
}

/**
 * Fixed-height card used in the category grid: a teal stripe on the left, a circle holding
 * CategoryIcon(category), and the name in up to two lines. The caller's modifier comes first, so
 * weight and entrance animation apply before height, press effect and click.
 */
@Composable
fun CategoryButton(
    category: MedicalCategory,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .height(74.dp)
            .microPresion()
            .clickable { onClick() },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Vidrio),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, HaloBorde),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(TealPrimary)
            )
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape    = CircleShape,
                    color    = TealLight,
                ) { CategoryIcon(category) }

                Spacer(Modifier.width(10.dp))

                Text(
                    text       = category.name,
                    modifier   = Modifier.weight(1f),
                    color      = DarkBlueText,
                    fontSize   = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.15.sp,
                    lineHeight = 16.sp,
                    maxLines   = 2,
                    overflow   = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * "citas" maps to agenda_tu_cita, while any other id, including an unknown one such as "otros",
 * falls to grupo_citas.
 */
private fun tituloGrupo(id: String): Int = when (id) {
    "laboratorios" -> R.string.grupo_labs
    "farmacias" -> R.string.grupo_farma
    "apoyo" -> R.string.grupo_apoyo
    "citas" -> R.string.agenda_tu_cita
    else -> R.string.grupo_citas
}

/**
 * HomeScreen never calls this for "citas" because its subtitle is null, so the else branch is
 * reached only by unlisted ids.
 */
private fun textoGrupo(id: String): Int = when (id) {
    "laboratorios" -> R.string.grupo_labs_texto
    "farmacias" -> R.string.grupo_farma_texto
    "apoyo" -> R.string.grupo_apoyo_texto
    else -> R.string.grupo_citas_texto
}

/**
 * Ten ids have their own name resource; any other id, for example "medicos" or an unknown one,
 * shows cat_medicos.
 */
private fun nombreCategoria(id: String): Int = when (id) {
    "laboratorios" -> R.string.cat_laboratorios
    "farmacias" -> R.string.cat_farmacias
    "uniformes" -> R.string.cat_uniformes
    "ginecologia" -> R.string.cat_ginecologia
    "hospitales" -> R.string.cat_hospitales
    "enfermeras" -> R.string.cat_enfermeras
    "veterinarios" -> R.string.cat_veterinarios
    "pediatras" -> R.string.cat_pediatras
    "psicologos" -> R.string.cat_psicologos
    "dentistas" -> R.string.cat_dentistas
    else -> R.string.cat_medicos
}
