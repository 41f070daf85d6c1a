/*
 * Draws a pill-shaped language switcher with two equal-width chips for Spanish and English, plus
 * an optional uppercase caption above it. SelectorIdioma reads the stored language code from
 * IdiomaPrefs each time it composes and highlights the chip whose code matches. Each chip gets a
 * click lambda that stores that chip's own code through IdiomaPrefs.cambiar. ChipIdioma only
 * renders a single chip: its colours follow the selected flag, and its click runs the lambda it is
 * given.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.IdiomaPrefs
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.haloBorde
import com.dalverio.app.ui.theme.horizonte
import com.dalverio.app.ui.theme.textoSobreOscuro
import com.dalverio.app.ui.theme.textoSuave

/**
 * Selector de idioma. No usa banderas: dos chips de texto (ES/EN); el chip del
 * idioma actual queda resaltado.
 */
@Composable
fun SelectorIdioma(modifier: Modifier = Modifier, showLabel: Boolean = true) {
    val context = LocalContext.current
    // Only the exact codes "es" and "en" highlight a chip, so any other stored value leaves both
    // chips unselected.
    val lang = IdiomaPrefs.leer(context)
    Column(modifier = modifier, horizontalAlignment = Alignment.End) {
        // Read outside the if block because the same text also labels the pill for accessibility
        // when the caption is hidden.
        val label = stringResource(R.string.idioma)
        if (showLabel) {
            Text(
                label.uppercase(),
                color = textoSuave,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.6.sp,
            )
        }
        // The 3dp inner padding and the 2dp gap leave 188 - 6 - 2 = 180dp, so each weighted chip
        // is 90dp wide. The 999dp radius turns the clip and the border into a full pill.
        Box(
            modifier = Modifier
                .padding(top = if (showLabel) 6.dp else 0.dp)
                .semantics(mergeDescendants = false) { contentDescription = label }
                .width(188.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(cardBackground)
                .border(1.dp, haloBorde, RoundedCornerShape(999.dp))
                .padding(3.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ChipIdioma(
                    stringResource(R.string.idioma_es),
                    lang == "es",
                    Modifier.weight(1f),
                ) { IdiomaPrefs.cambiar(context, "es") }
                ChipIdioma(
                    stringResource(R.string.idioma_en),
                    lang == "en",
                    Modifier.weight(1f),
                ) { IdiomaPrefs.cambiar(context, "en") }
            }
        }
    }
}

/**
 * The chip is clipped before its background and click handling, so the highlight and the press
 * feedback stay inside the pill shape. Its padding comes after clickable, which makes the whole
 * chip the touch target.
 */
@Composable
private fun ChipIdioma(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) horizonte else cardBackground)
            .microPresion(0.96f)
            .clickable(onClickLabel = text, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A single line is enforced because a 90dp chip with 8dp padding on each side leaves about
        // 74dp for the label.
        Text(
            text,
            color = if (selected) textoSobreOscuro else darkBlueText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.2.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
