/*
 * Holds a fixed list of facts about the cause and shows each one as a card with its source. Each
 * fact pairs string resource ids for its headline, context and source label with a source URL.
 * TarjetaDatoCausa resolves the strings, and it passes the headline and context through
 * textoConCifras so that the numbers found by CifrasCausa.rangos are drawn in the accent style.
 * Tapping the source row opens the fact's URL through the Compose URI handler.
 */
package com.dalverio.app.ui.components

import com.dalverio.app.R
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.data.CifrasCausa
import com.dalverio.app.ui.theme.CardBackground
import com.dalverio.app.ui.theme.CausaLinea
import com.dalverio.app.ui.theme.CausaPapel
import com.dalverio.app.ui.theme.CausaTinta
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.PinkRibbonDark

/**
 * Datos que respaldan la importancia de la causa, cada uno con su fuente.
 *
 * Los textos (titular, contexto y etiqueta de la fuente) son recursos de texto (strings.xml); las URLs
 * quedan aquí.
 */
object DatosCausa {

    /** Página oficial de prensa de la Secretaría de Salud que se enlaza como fuente de los datos. */
    const val URL_SALUD =
        "https://www.gob.mx/salud/prensa/198-detectar-el-cancer-de-mama-a-tiempo-eleva-las-posibilidades-de-cura-en-mas-del-90"
    const val URL_INEGI = "https://www.inegi.org.mx/contenidos/saladeprensa/aproposito/2025/EAP_CancerMama_25.pdf"

    /**
     * titular, contexto and fuente are Android string resource ids, resolved with stringResource
     * when the card is composed; url is a literal string opened when the source is tapped.
     */
    data class Dato(val titular: Int, val contexto: Int, val fuente: Int, val url: String)

    /**
     * Both entries link to URL_SALUD, and each one supplies its own three string ids.
     */
    val DATOS = listOf(
        Dato(R.string.causa_dato1_titular, R.string.causa_dato1_contexto, R.string.causa_dato1_fuente, URL_SALUD),
        Dato(R.string.causa_dato2_titular, R.string.causa_dato2_contexto, R.string.causa_dato2_fuente, URL_SALUD),
    )
}

/**
 * Resalta con el estilo [cifra] cada cifra y porcentaje de [texto].
 */
fun textoConCifras(texto: String, cifra: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        // The whole text is appended first because addStyle offsets index into the text already
        // built.
        append(texto)
        // Each range's last index is treated as inclusive, and addStyle takes an exclusive end, so
        // one is added: a range over indices 3 to 5 becomes addStyle(cifra, 3, 6). If no ranges
        // come back, the text stays unstyled.
        CifrasCausa.rangos(texto).forEach { rango ->
            addStyle(cifra, rango.first, rango.last + 1)
        }
    }

/**
 * Tarjeta de una cifra de la causa con su fuente. Al pulsar la fuente se abre
 * la URL del dato, y la etiqueta de la fuente se anuncia en TalkBack.
 */
@Composable
fun TarjetaDatoCausa(dato: DatosCausa.Dato, modifier: Modifier = Modifier) {
    // Composition locals can only be read in composable scope, so the handler is captured here for
    // the click lambda below.
    val uriHandler = LocalUriHandler.current
    // The label is resolved once so the same string serves as both the visible source text and its
    // accessibility description.
    val etiquetaFuente = stringResource(dato.fuente)
    // Headline and context use one shared highlight style, so their numbers look the same.
    val estiloCifra = SpanStyle(color = PinkRibbonDark, fontWeight = FontWeight.SemiBold)
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, CausaLinea)
    ) {
        Column(
            modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 6.dp)
        ) {
            // The 48dp tile centres a 34dp ribbon, which leaves 7dp of background on each side.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(CausaPapel, shape = RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Decorativo: sin semántica para lectores de pantalla
                LazoMama(modifier = Modifier.size(34.dp).clearAndSetSemantics { })
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = textoConCifras(stringResource(dato.titular), estiloCifra),
                color = CausaTinta,
                fontSize = 22.sp,
                lineHeight = 28.sp
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = textoConCifras(stringResource(dato.contexto), estiloCifra),
                color = DarkBlueText,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
            // heightIn keeps the tappable row at least 48dp tall. runCatching swallows any
            // exception from openUri, for example when no app can open the link, so the tap does
            // nothing instead of crashing.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { runCatching { uriHandler.openUri(dato.url) } }
                    .semantics { contentDescription = etiquetaFuente },
                contentAlignment = Alignment.CenterStart
            ) {
                // The label is only styled to look like a link; the parent Box handles the click.
                Text(
                    text = etiquetaFuente,
                    color = PinkRibbonDark,
                    fontSize = 13.sp,
                    textDecoration = TextDecoration.Underline
                )
            }
        }
    }
}
