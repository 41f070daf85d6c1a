/*
 * Draws the icon for one bottom-bar destination. A red badge with a text is added only for the
 * conversations destination, and only when ConsultorioLogica returns a badge text for the unread
 * count.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.emergencyRed

@Composable
fun BarraMedicoIcono(
    destino: DestinoMedico,
    sinLeer: Int,
    icono: ImageVector,
) {
        // Every other destination gets null here, so it never shows a badge, whatever sinLeer
        // holds.
        val badge = if (destino == DestinoMedico.CONVERSACIONES) {
            ConsultorioLogica.textoBadge(sinLeer)
        } else null
        // A null badge text from either branch falls back to the bare icon, with no BadgedBox
        // around it.
        if (badge == null) {
            Icon(
                imageVector = icono,
                contentDescription = null,
            )
        } else {
            // The badge has a 2dp circular border in the card colour around its red fill.
            BadgedBox(
                badge = {
                    Badge(
                        modifier = Modifier.border(2.dp, cardBackground, CircleShape),
                        containerColor = emergencyRed,
                        contentColor = cardBackground,
                    ) { Text(badge) }
                },
            ) {
                Icon(
                    imageVector = icono,
                    contentDescription = null,
                )
            }
        }
    }
