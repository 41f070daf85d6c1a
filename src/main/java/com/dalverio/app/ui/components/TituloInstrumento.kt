/*
 * Draws a heading made of a thin teal bar to the left of a column of text. The optional superior
 * text is shown uppercased above the bold titulo, and the optional subtitulo appears below it.
 * Either optional text is skipped when it is null or blank. The bar's height depends on whether a
 * subtitulo is shown.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.tealPrimary

@Composable
fun TituloInstrumento(
    titulo: String,
    modifier: Modifier = Modifier,
    superior: String? = null,
    subtitulo: String? = null
) {
    // Top alignment keeps the bar level with the first text line instead of centering it against
    // the whole column.
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // The bar is 18dp tall for a title alone and 36dp when a subtitulo adds a second row. A
        // 999dp corner radius is far larger than half the 3dp width, so both ends are fully
        // rounded.
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .width(3.dp)
                .height(if (subtitulo.isNullOrBlank()) 18.dp else 36.dp)
                .background(tealPrimary, RoundedCornerShape(999.dp))
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // isNullOrBlank smart-casts superior to non-null inside this branch, which lets
            // uppercase() be called on it.
            if (!superior.isNullOrBlank()) {
                Text(
                    text = superior.uppercase(),
                    color = tealPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.8.sp
                )
                Spacer(modifier = Modifier.height(2.dp))
            }
            Text(
                text = titulo,
                color = darkBlueText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.2).sp
            )
            // The spacer sits inside the check, so no empty gap is left when subtitulo is absent.
            if (!subtitulo.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = subtitulo,
                    color = grayText,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}
