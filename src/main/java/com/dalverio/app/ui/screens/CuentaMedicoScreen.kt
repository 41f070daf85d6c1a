/*
 * Builds the doctor's account screen: a header with avatar, name and email, then a management
 * section, two tappable rows that open external pages, error lines for failed opens, an empty
 * preferences card, a sign-out button and a version line. CuentaMedicoScreen reads the session and
 * published-profile flows, picks the display name and owns the two failure flags. It passes only
 * plain values and callbacks to CuentaMedicoContenido, which touches no repository, so the preview
 * can render it with fixed data. FilaCuenta is the clickable row both links share. Each open
 * attempt clears its own flag first and sets it again only if opening the URI throws.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.R
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.DatosConsultorio
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.data.Registro
import com.dalverio.app.ui.components.AvatarHalo
import com.dalverio.app.ui.components.BotonSecundario
import com.dalverio.app.ui.components.CabeceraDegradado
import com.dalverio.app.ui.components.EtiquetaSeccion
import com.dalverio.app.ui.components.MedidasMedico
import com.dalverio.app.ui.components.TarjetaMedico
import com.dalverio.app.ui.theme.BarraLinea
import com.dalverio.app.ui.theme.CardBackground
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.FondoSuave
import com.dalverio.app.ui.theme.DalveRioTheme
import com.dalverio.app.ui.theme.TealPrimary
import com.dalverio.app.ui.theme.TextoSobreOscuro
import com.dalverio.app.ui.theme.TextoSuave

/**
 * Address opened by the edit row; the profile is edited outside the app, so the screen only
 * launches it.
 */
private const val URL_FICHA_WEB = "https://panel-medico.example/panel/perfil"

/**
 * Ficha Cuenta del médico: identidad + accesos acotados. La ficha profesional se edita en la
 * web; en la app se abre el aviso de privacidad y se cierra sesión. Se alimenta de la sesión y
 * del documento publicado de la ficha.
 *
 * contenidoGestion y onVistaPaciente los aporta quien llama; se renderizan delante de los
 * accesos de cuenta.
 */
@Composable
fun CuentaMedicoScreen(
    contenidoGestion: (@Composable () -> Unit)? = null,
    onVistaPaciente: (() -> Unit)? = null,
) {
    // collectAsState recomposes the screen whenever the session or the published profile changes,
    // which re-runs the name fallback chain below.
    val sesion by PacientesRepository.sesion.collectAsState()
    val ficha by DatosConsultorio.ficha.collectAsState()
    val uriHandler = LocalUriHandler.current

    // Set only when opening the profile editor fails; remember keeps it across recompositions but
    // it resets when the screen leaves composition.
    var errorWeb by remember { mutableStateOf(false) }
    // Aviso si no hay app que abra el aviso de privacidad.
    val urlPrivacidad = stringResource(R.string.url_aviso_privacidad)
    var avisoNoAbre by remember { mutableStateOf(false) }
    // Any exception from openUri, such as no installed app handling the URI, is logged with only
    // the exception's simple class name, then the caller's failure lambda runs; the URL itself is
    // not logged.
    fun abrir(url: String, alFallar: () -> Unit) {
        try {
            uriHandler.openUri(url)
        } catch (e: Exception) {
            Registro.advertencia("cuenta_medico.navegador_no_disponible", detalle = e.javaClass.simpleName)
            alFallar()
        }
    }

    // Fallback chain: a non-blank name on the first profile entry wins; otherwise the session name
    // run through nombreParaConversacion, if that result is not blank; otherwise the generic
    // resource label. With an empty profile list and a null session, nombreParaConversacion(null,
    // "") is tried, and a blank result falls through to the label.
    val nombre = ficha.datos.firstOrNull()?.nombre?.takeIf { it.isNotBlank() }
        ?: ConsultorioLogica.nombreParaConversacion(null, sesion?.nombre ?: "")
            .takeIf { it.isNotBlank() }
        ?: stringResource(R.string.tu_cuenta)
    // A missing session gives an empty email, which the content hides through its isNotBlank
    // check.
    val correo = sesion?.email ?: ""

    // Each link callback resets its flag before retrying, so an old error disappears as soon as a
    // retry succeeds; the footer slot is left empty here.
    CuentaMedicoContenido(
        nombre = nombre,
        correo = correo,
        errorWeb = errorWeb,
        avisoNoAbre = avisoNoAbre,
        onEditarFicha = { errorWeb = false; abrir(URL_FICHA_WEB) { errorWeb = true } },
        onPrivacidad = { avisoNoAbre = false; abrir(urlPrivacidad) { avisoNoAbre = true } },
        onCerrarSesion = { PacientesRepository.salir() },
        contenidoGestion = contenidoGestion,
        onVistaPaciente = onVistaPaciente,
        pie = {},
    )
}

/** Cuerpo puro de la ficha de cuenta (sin repositorios) para poder previsualizarlo. */
@Composable
fun CuentaMedicoContenido(
    nombre: String,
    correo: String,
    errorWeb: Boolean,
    avisoNoAbre: Boolean,
    onEditarFicha: () -> Unit,
    onPrivacidad: () -> Unit,
    onCerrarSesion: () -> Unit,
    contenidoGestion: (@Composable () -> Unit)? = null,
    onVistaPaciente: (() -> Unit)? = null,
    pie: @Composable () -> Unit = {},
) {
    // The whole page scrolls as one column, so the header scrolls away together with the rows when
    // content exceeds the screen height.
    Column(
        Modifier
            .fillMaxSize()
            .background(FondoSuave)
            .verticalScroll(rememberScrollState()),
    ) {
        // Bloque superior: avatar + nombre + correo.
        val p = 20.dp
        // p is reused for the header's start padding and the body padding so both left edges line
        // up.
        CabeceraDegradado(paddingStart = p, paddingTop = 12.dp, paddingBottom = 12.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarHalo(nombre = nombre)
                Spacer(Modifier.width(16.dp))
                // weight(1f) gives the text column the width left after the avatar and spacer, so
                // a long name wraps to two lines and then ellipsizes instead of pushing the row
                // wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = nombre,
                        style = MaterialTheme.typography.headlineSmall.copy(fontSize = 22.sp),
                        color = TextoSobreOscuro,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    if (correo.isNotBlank()) {
                        Text(correo, style = MaterialTheme.typography.bodyLarge, color = TextoSobreOscuro)
                    }
                }
            }
        }

        Column(
            Modifier.padding(p),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            EtiquetaSeccion(stringResource(R.string.medico_gestion))
            // Contenido de gestión aportado por quien llama.
            contenidoGestion?.invoke()
            if (onVistaPaciente != null) {
                BotonSecundario(
                    texto = stringResource(R.string.alta_app_vista_paciente),
                    onClick = onVistaPaciente,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            TarjetaMedico {
                FilaCuenta(
                    icono = Icons.Outlined.Edit,
                    titulo = stringResource(R.string.ficha_editar),
                    subtitulo = stringResource(R.string.ficha_nota_web),
                    onClick = onEditarFicha,
                )
                // Separates the two rows inside the same card.
                HorizontalDivider(color = BarraLinea)
                FilaCuenta(
                    icono = Icons.Outlined.Lock,
                    titulo = stringResource(R.string.cuenta_privacidad),
                    subtitulo = null,
                    onClick = onPrivacidad,
                )
            }
            // Both error lines can be visible at once, because each flag is cleared only by a tap
            // on its own row.
            if (errorWeb) {
                Text(
                    stringResource(R.string.ficha_error_web),
                    style = MaterialTheme.typography.bodyLarge,
                    color = EmergencyRed,
                )
            }
            if (avisoNoAbre) {
                Text(
                    stringResource(R.string.aviso_privacidad_no_abre),
                    style = MaterialTheme.typography.bodyLarge,
                    color = EmergencyRed,
                )
            }

            // Preferencias del médico y cerrar sesión.
            EtiquetaSeccion(stringResource(R.string.medico_preferencias))
            // The preferences card renders with no rows inside it.
            TarjetaMedico { }
            BotonSecundario(
                texto = stringResource(R.string.acceso_cerrar_sesion),
                onClick = onCerrarSesion,
                modifier = Modifier.fillMaxWidth(),
                icono = Icons.AutoMirrored.Outlined.Logout,
            )
            HorizontalDivider(color = BarraLinea)

            // The footer slot sits between the last divider and the version line, so anything a
            // caller adds appears just above the version.
            pie()
            // The version is a fixed string formatted into the resource, not read from the build
            // at runtime.
            Text(
                stringResource(R.string.cuenta_version, "1.0.85"),
                style = MaterialTheme.typography.bodyMedium,
                color = TextoSuave,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/**
 * A row whose whole surface is the tap target; merging descendants lets accessibility services
 * read title and subtitle as one element, the 64dp minimum height keeps the touch area large, and
 * a null subtitle drops the second line.
 */
@Composable
private fun FilaCuenta(
    icono: ImageVector,
    titulo: String,
    subtitulo: String?,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        color = CardBackground,
    ) {
        Row(
            Modifier
                .heightIn(min = 64.dp)
                .padding(horizontal = MedidasMedico.paddingTarjeta, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // El gesto vive en la Surface; los iconos son decorativos.
            Icon(icono, contentDescription = null, tint = TealPrimary)
            Spacer(Modifier.width(16.dp))
            // weight(1f) pushes the chevron to the right edge whatever the title length.
            Column(Modifier.weight(1f)) {
                Text(titulo, style = MaterialTheme.typography.titleMedium, color = DarkBlueText)
                if (subtitulo != null) {
                    Text(subtitulo, style = MaterialTheme.typography.bodyMedium, color = TextoSuave)
                }
            }
            // The chevron is decorative like the leading icon, so it carries no content
            // description.
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = TealPrimary)
        }
    }
}

/**
 * Renders only the pure content with sample values and no-op callbacks; the optional parameters
 * keep their defaults, so no management content or patient-view button appears.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun CuentaMedicoPreview() {
    // The theme wrapper supplies the typography the content reads from MaterialTheme, so the
    // preview matches the app's styling.
    DalveRioTheme {
        CuentaMedicoContenido(
            nombre = "Dra. Lucía Torres",
            correo = "lucia.torres@consultorio.example",
            errorWeb = false,
            avisoNoAbre = false,
            onEditarFicha = {},
            onPrivacidad = {},
            onCerrarSesion = {},
        )
    }
}
