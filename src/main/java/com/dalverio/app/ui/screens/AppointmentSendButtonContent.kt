/*
 * Draws the inside of a send button: a white 18 dp send icon, an 8 dp gap, then a bold white
 * label.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.R

/**
 * As a RowScope extension it can only be called inside a Row, which places the icon, spacer and
 * label side by side.
 */
@Composable
internal fun RowScope.AppointmentSendButtonContent(errorEnvio: Boolean) {
    // The icon has no content description because the label next to it already names the action.
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(Modifier.width(8.dp))
    // When errorEnvio is true the label switches to the retry string, but the icon stays the same.
    Text(
        stringResource(if (errorEnvio) R.string.reintentar else R.string.chat_enviar),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
