/*
 * Cancel button of the overlap confirmation. A tap only sets confirmarEmpalme to false, which
 * closes the prompt without saving anything.
 */
package com.dalverio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R

@Composable
internal fun ContenidoAgendarEmpalmeBoton(confirmarEmpalme: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmarEmpalme.value = false }
    ) {
        Text(stringResource(R.string.btn_cancelar))
    }
}
