/*
 * Shows a bottom-bar label from the string resource id texto, centred in the theme's medium label
 * style with letter spacing reset to unspecified, and wraps it to at most two lines.
 */
package com.dalverio.app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

@Composable
fun BarraMedicoEtiqueta(
    texto: Int,
) {
        val etiqueta = stringResource(texto)
        Text(
            text = etiqueta,
            style = MaterialTheme.typography.labelMedium
                .copy(letterSpacing = TextUnit.Unspecified),
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
