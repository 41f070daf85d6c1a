/*
 * Renders one blog note as a reader screen. It looks up the note by id in BlogSemanal and shows a
 * green header that stays put. Below the header is a scrolling column with the date line, title,
 * summary, a cover image, the body paragraphs and cards for the remaining notes. One scroll state
 * is created here and read in two places: the header turns it into a reading-progress ratio, and
 * the content column consumes it through verticalScroll. Tapping another note only hands its id to
 * onNotaClick, so the caller decides how to navigate.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.BlogSemanal
import com.dalverio.app.data.NotaBlog
import com.dalverio.app.ui.components.BarraProgresoVerde
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.components.TituloInstrumento
import com.dalverio.app.ui.motion.microEntrada
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.GrayText
import com.dalverio.app.ui.theme.TealBackground
import com.dalverio.app.ui.theme.TealBordeSuave
import com.dalverio.app.ui.theme.TealPrimary
import com.dalverio.app.ui.theme.Vidrio

/** Lector de una nota del blog — un solo scroll, progreso vinculado al scroll real. */
@Composable
fun BlogSemanalScreen(
    notaId: String,
    onBack: () -> Unit,
    onNotaClick: (String) -> Unit = {}
) {
    val nota = BlogSemanal.nota(notaId)
    // When the catalogue holds only this note, the list is empty and the whole "more" section at
    // the end is skipped.
    val otras = BlogSemanal.notas.filter { it.id != nota.id }
    val scroll = rememberScrollState()
    // Reading scroll.value during composition makes the screen recompose on every scroll step,
    // which keeps the bar live. The divisor is clamped to at least 1 because a body that fits on
    // screen has maxValue 0; this gives 0/1 = 0 instead of NaN. For example, a value of 600 with a
    // maxValue of 1200 yields 0.5.
    val lectura = scroll.value.toFloat() / scroll.maxValue.coerceAtLeast(1)
    // Paragraphs are separated by blank lines. Trimming and dropping blanks means runs of extra
    // newlines add no empty Text: "A\n\n\n\nB" splits into "A", "", "B" and keeps only "A" and
    // "B".
    val parrafos = stringResource(nota.cuerpo).split("\n\n").map { it.trim() }.filter { it.isNotBlank() }

    Column(Modifier.fillMaxSize().background(TealBackground)) {
        // The trailing lambda fills the header's content slot with the progress bar, fed the ratio
        // computed above.
        EncabezadoVerde(
            variante = PantallaEncabezado.BLOG_SEMANAL.variante!!,
            titulo = stringResource(R.string.blog_semanal_titulo),
            onBack = onBack,
            sobretitulo = stringResource(R.string.blog_kicker)
        ) { BarraProgresoVerde(lectura) }

        // verticalScroll comes before padding, so the 20dp inset scrolls along with the text
        // rather than framing a fixed viewport. fillMaxSize takes the height left under the
        // header.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(20.dp)
        ) {
            Text(
                text = stringResource(nota.cuando),
                color = TealPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(nota.titulo),
                color = DarkBlueText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(nota.resumen),
                color = GrayText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 24.sp
            )

            Spacer(Modifier.height(16.dp))
            // The cover is always the same drawable and description resource, whichever note is
            // open.
            Image(
                painter = painterResource(R.drawable.blog_hidratacion),
                contentDescription = stringResource(R.string.img_blog_hidratacion),
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .clip(RoundedCornerShape(20.dp))
            )

            Spacer(Modifier.height(20.dp))
            // Every paragraph, the last one included, is followed by 16dp of space.
            parrafos.forEach { parrafo ->
                Text(text = parrafo, color = DarkBlueText, fontSize = 16.sp, lineHeight = 26.sp)
                Spacer(Modifier.height(16.dp))
            }

            // This block adds 8dp more above the section title, giving 24dp after the final
            // paragraph.
            if (otras.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                TituloInstrumento(stringResource(R.string.blog_mas))
                Spacer(Modifier.height(12.dp))
                // Modifier order matters here: the bottom padding is applied before clickable, so
                // the 10dp gap between cards does not respond to taps. Every card receives the
                // same microEntrada argument.
                otras.forEach { otra: NotaBlog ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp)
                            .microEntrada(1)
                            .microPresion()
                            .clickable { onNotaClick(otra.id) },
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Vidrio),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        border = BorderStroke(1.dp, TealBordeSuave)
                    ) {
                        Row(
                            Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weight lets the text column take all the width the arrow icon
                            // leaves free, so long titles wrap instead of pushing the icon out of
                            // the card.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    text = stringResource(otra.cuando),
                                    color = TealPrimary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = stringResource(otra.titulo),
                                    color = DarkBlueText,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 20.sp
                                )
                            }
                            // The icon's description is the only accessible label for the "read"
                            // action on each card.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowForward,
                                contentDescription = stringResource(R.string.blog_leer),
                                modifier = Modifier.size(18.dp),
                                tint = TealPrimary
                            )
                        }
                    }
                }
            }

            // This spacer adds to the column's 20dp bottom padding, leaving room below the last
            // card at the end of the scroll.
            Spacer(Modifier.height(12.dp))
        }
    }
}
