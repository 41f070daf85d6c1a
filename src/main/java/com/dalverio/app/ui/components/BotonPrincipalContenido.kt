/*
 * Lays out a main button's content in a row, so it can only be called inside a RowScope. The icon
 * is optional and the text always comes last.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Row content of BotonPrincipal: the optional icon, then the text.
 */
@Composable
internal fun RowScope.BotonPrincipalContenido(
    icono: ImageVector?,
    texto: String,
) {
    // When icono is null, both the icon and its 8dp spacer are skipped, so the text starts flush.
    icono?.let { imageVector ->
        Icon(
            imageVector = imageVector,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
    }
    Text(
        text = texto,
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
    )
}
