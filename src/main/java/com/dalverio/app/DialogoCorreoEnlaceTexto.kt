package com.dalverio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Texto del botón de entrada por correo (enviando / entrar con enlace).
@Composable
private fun RowScope.DialogoCorreoEnlaceTexto(ocupado: Boolean) {
    // While ocupado is true the label reads as sending; otherwise it offers sign-in with a link.
    Text(if (ocupado) stringResource(R.string.acceso_enviando) else stringResource(R.string.acceso_entrar_con_enlace))
}
