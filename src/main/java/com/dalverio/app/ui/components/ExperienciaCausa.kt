/*
 * Builds the Compose screens for the cause feature: a tappable entry card, the full-screen page it
 * leads to, and a private expand/collapse row used on that page. The card only reports taps
 * through onConocer, and the caller decides what opens. The page holds its own scroll, story and
 * motion state, and passes the motion flag to GraficasCausa and GraficaComunidadCausa. It ends
 * with a share button and at most one secondary button, either the caller's action or a web link.
 * System back and the top-bar arrow both call onBack.
 */
package com.dalverio.app.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.Registro
import com.dalverio.app.ui.theme.causaLinea
import com.dalverio.app.ui.theme.causaMenta
import com.dalverio.app.ui.theme.causaPapel
import com.dalverio.app.ui.theme.causaRosa
import com.dalverio.app.ui.theme.causaTinta
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.tealDark
import com.dalverio.app.ui.theme.textoSobreOscuro

/**
 * The whole card is one click target. When compacta is true the title drops from 17sp to 16sp and
 * the ribbon from 56dp to 48dp, so the card fits tighter layouts.
 */
@Composable
fun TarjetaCausaPrincipal(onConocer: () -> Unit, modifier: Modifier = Modifier, compacta: Boolean = false) {
    // The string is read once and used twice, as the visible title and as the card's
    // contentDescription, so the spoken label and the shown text stay the same.
    val descripcion = stringResource(R.string.causa_entrada)
    Card(
        onClick = onConocer,
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = descripcion },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = causaTinta)
    ) {
        // Giving the text column weight(1f) lets it take the width the ribbon leaves free, so long
        // text wraps instead of pushing LazoMama off the card.
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(R.string.causa_colaboracion_breve), color = causaMenta, fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.2.sp)
                Text(descripcion, color = textoSobreOscuro, fontSize = if (compacta) 16.sp else 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.causa_conocer), color = causaRosa, fontSize = 12.sp)
                    // The arrow's contentDescription is null because the text beside it already
                    // says what the tap does.
                    Spacer(Modifier.width(6.dp)); Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(14.dp), tint = causaRosa)
                }
            }
            // clearAndSetSemantics with an empty block removes LazoMama from the accessibility
            // tree, so the ribbon is treated as decoration.
            LazoMama(Modifier.padding(start = 12.dp).size(if (compacta) 48.dp else 56.dp).clearAndSetSemantics { })
        }
    }
}

/**
 * The url parameter defaults to an empty string, which fails the http check below, so no link
 * button is shown unless a web address is passed. A non-null onAccion takes precedence over url.
 */
@Composable
fun ExperienciaCausa(onBack: () -> Unit, url: String = "", onAccion: (() -> Unit)? = null) {
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // The scroll position is kept with plain remember, not rememberSaveable, so it returns to the
    // top when a configuration change recreates the screen. The two toggles below do survive that.
    val scroll = remember { ScrollState(0) }
    var historiaAbierta by rememberSaveable { mutableStateOf(false) }
    // Motion starts on. The top-bar button flips it, and both charts receive the current value.
    var movimientoActivo by rememberSaveable { mutableStateOf(true) }
    // While this screen is in composition, the system back gesture goes to onBack instead of the
    // default handling.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(causaPapel)) {
        // statusBarsPadding comes after background, so the dark bar colour reaches under the
        // status bar while the buttons sit below it.
        Row(Modifier.fillMaxWidth().background(causaTinta).statusBarsPadding().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, Modifier.size(48.dp)) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.volver), tint = textoSobreOscuro)
            }
            Text(stringResource(R.string.causa_pantalla), Modifier.weight(1f), color = textoSobreOscuro, fontSize = 15.sp)
            Text(stringResource(R.string.app_name), color = causaMenta, fontSize = 12.sp)
            // The icon and its spoken label show the action a tap will take. While motion is on
            // they show Pause and the pause string; while it is off they show PlayArrow and the
            // activate string.
            IconButton(onClick = { movimientoActivo = !movimientoActivo }, modifier = Modifier.size(48.dp)) {
                Icon(
                    imageVector = if (movimientoActivo) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                    contentDescription = stringResource(if (movimientoActivo) R.string.causa_pausar_movimiento else R.string.causa_activar_movimiento),
                    tint = causaMenta
                )
            }
        }
        // weight(1f) gives this column the height left under the top bar, which verticalScroll
        // needs as a bound. Because the padding comes after verticalScroll, it scrolls with the
        // content.
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 22.dp, vertical = 22.dp)) {
            Text(stringResource(R.string.causa_colaboracion_breve), color = tealDark, fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.4.sp)
            Row(Modifier.padding(top = 10.dp, bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.logo_cree_en_ti), null, Modifier.size(56.dp), contentScale = ContentScale.Fit)
                Text(stringResource(R.string.causa_fundacion), Modifier.weight(1f), color = causaTinta, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
            }
            // Crop fills the fixed 176dp-tall box and trims whatever overflows, so the image keeps
            // its aspect ratio at any screen width.
            Image(painterResource(R.drawable.causa_mujer_panuelo_rosa), stringResource(R.string.causa_retrato_desc), Modifier.fillMaxWidth().height(176.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
            Text(stringResource(R.string.causa_imagen_ilustrativa), Modifier.padding(top = 4.dp), color = grayText, fontSize = 10.sp)
            Text(stringResource(R.string.causa_navegacion_titulo), Modifier.padding(top = 14.dp), color = causaTinta, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp)
            Text(stringResource(R.string.causa_navegacion_resumen), Modifier.padding(top = 8.dp), color = grayText, fontSize = 15.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(22.dp))
            GraficasCausa(movimientoActivo)
            // One card is drawn per entry in DatosCausa.DATOS, in list order, each spaced 14dp
            // from the element above.
            DatosCausa.DATOS.forEach { dato -> TarjetaDatoCausa(dato, Modifier.padding(top = 14.dp)) }
            HorizontalDivider(Modifier.padding(vertical = 20.dp), color = causaLinea)
            Text(stringResource(R.string.causa_comunidad_titulo), color = causaTinta, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
            GraficaComunidadCausa(movimientoActivo)
            Column {
                Button(
                    onClick = {
                        val share = Intent(Intent.ACTION_SEND).apply {
                            // A plain-text MIME type lets any app that accepts shared text appear
                            // as a target.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.causa_compartir_asunto))
                            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.causa_compartir_mensaje))
                        }
                        try {
                            // createChooser asks the system to show the app picker with the given
                            // title. If no activity can take the intent, the exception is caught,
                            // so the tap only logs a warning instead of crashing the screen.
                            context.startActivity(Intent.createChooser(
                                share,
                                context.getString(R.string.causa_compartir_chooser)
                            ))
                        } catch (error: ActivityNotFoundException) {
                            Registro.advertencia("causa.compartir_no_disponible", error)
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = causaTinta, contentColor = textoSobreOscuro),
                ) { Text(stringResource(R.string.causa_compartir_boton), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                // The secondary slot shows at most one button. When onAccion is provided, url is
                // ignored completely.
                if (onAccion != null) {
                    TextButton(onAccion, Modifier.heightIn(min = 48.dp)) {
                        Text(stringResource(R.string.causa_prueba_propia), fontSize = 13.sp)
                    }
                } else if (url.startsWith("https://") || url.startsWith("http://")) {
                    TextButton(
                        onClick = {
                            try {
                                // Compose's Android UriHandler throws IllegalArgumentException
                                // when nothing can open the URI. Catching it keeps the failure to
                                // a logged warning.
                                uriHandler.openUri(url)
                            } catch (error: IllegalArgumentException) {
                                Registro.advertencia("causa.visitar_no_disponible", error)
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text(stringResource(R.string.causa_descubrir), fontSize = 13.sp) }
                }
            }
            HorizontalDivider(Modifier.padding(top = 18.dp, bottom = 8.dp), color = causaLinea)
            // Each tap flips historiaAbierta. Because it is saved with rememberSaveable, the open
            // story stays open after recreation.
            DesplegableCausa(historiaAbierta, R.string.causa_leer_historia, R.string.causa_cerrar_historia) { historiaAbierta = !historiaAbierta }
            // The story text is only composed while the section is open. When closed it takes no
            // space and is not read by accessibility services.
            if (historiaAbierta) Column(Modifier.padding(bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) { Text(stringResource(R.string.causa_historia_1), color = grayText, fontSize = 15.sp, lineHeight = 23.sp) }
            Text(stringResource(R.string.causa_aviso_breve), Modifier.padding(top = 16.dp, bottom = 8.dp), color = grayText, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * abrir and cerrar are string resource ids. The label shows cerrar while the section is open and
 * abrir while it is closed, for example "read story" turning into "close story".
 */
@Composable
private fun DesplegableCausa(abierto: Boolean, abrir: Int, cerrar: Int, onClick: () -> Unit) {
    // stateDescription lets screen readers announce expanded or collapsed along with the button
    // label, because the chevron icon has no description.
    val estado = stringResource(if (abierto) R.string.causa_expandido else R.string.causa_contraido)
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { stateDescription = estado },
        colors = ButtonDefaults.textButtonColors(contentColor = tealDark),
        contentPadding = PaddingValues(0.dp)
    ) {
        // Inside the button's row scope, weight(1f) lets the label take the free width and pushes
        // the chevron to the far end. The zero contentPadding lines both up with the column's
        // edges.
        Text(stringResource(if (abierto) cerrar else abrir), Modifier.weight(1f), fontSize = 14.sp)
        Spacer(Modifier.width(6.dp)); Icon(if (abierto) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, Modifier.size(18.dp))
    }
}
