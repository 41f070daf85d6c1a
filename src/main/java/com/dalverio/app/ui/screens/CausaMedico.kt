package com.dalverio.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dalverio.app.ui.components.ExperienciaCausa
import com.dalverio.app.ui.components.TarjetaCausaPrincipal

/** Entrada desde la consola médica: reutiliza la tarjeta principal de la causa. */
@Composable
fun TarjetaCausaPanel(
    onConocer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // compacta = true marks the card as shown inside the medical console. Otherwise it is the
    // same main card.
    TarjetaCausaPrincipal(onConocer = onConocer, modifier = modifier, compacta = true)
}

@Composable
fun ConocerCausaScreen(onBack: () -> Unit, url: String = "") {
    // url defaults to empty and is passed on unchanged.
    ExperienciaCausa(onBack = onBack, url = url)
}
