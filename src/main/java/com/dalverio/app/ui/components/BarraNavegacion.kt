package com.dalverio.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.ui.theme.CardBackground
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.GrayText
import com.dalverio.app.ui.theme.IndicadorBarra
import com.dalverio.app.ui.theme.TealDark

/**
 * Barra inferior del paciente, gemela de [BarraMedico]: el contador de no leídos va en MENSAJES.
 * Un [activo] nulo no resalta ninguna pestaña.
 */
@Composable
fun BarraNavegacion(
    activo: DestinoBarra?,
    noLeidos: Int,
    onDestino: (DestinoBarra) -> Unit,
) {
    data class Item(val destino: DestinoBarra, val texto: Int, val icono: ImageVector)

    val items = listOf(
        Item(DestinoBarra.INICIO, R.string.nav_inicio, Icons.Filled.Home),
        Item(DestinoBarra.TODO_PLAYA, R.string.nav_todo_playa, Icons.Filled.BeachAccess),
        Item(DestinoBarra.MENSAJES, R.string.nav_mensajes, Icons.Filled.ChatBubble),
        Item(DestinoBarra.CITAS, R.string.nav_citas, Icons.Filled.EventAvailable),
    )
    NavigationBar(
        containerColor = CardBackground,
        windowInsets = NavigationBarDefaults.windowInsets,
        modifier = Modifier.heightIn(min = 72.dp),
    ) {
        items.forEach { item ->
            val badge = if (item.destino == DestinoBarra.MENSAJES) ConsultorioLogica.textoBadge(noLeidos) else null
            NavigationBarItem(
                selected = activo == item.destino,
                onClick = { onDestino(item.destino) },
                icon = {
                    if (badge == null) {
                        Icon(item.icono, contentDescription = null)
                    } else {
                        BadgedBox(
                            badge = {
                                Badge(
                                    modifier = Modifier.border(2.dp, CardBackground, CircleShape),
                                    containerColor = EmergencyRed,
                                    contentColor = CardBackground,
                                ) { Text(badge) }
                            },
                        ) { Icon(item.icono, contentDescription = null) }
                    }
                },
                label = { BarraMedicoEtiqueta(item.texto) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = TealDark,
                    selectedTextColor = TealDark,
                    indicatorColor = IndicadorBarra,
                    unselectedIconColor = GrayText,
                    unselectedTextColor = GrayText,
                ),
            )
        }
    }
}
