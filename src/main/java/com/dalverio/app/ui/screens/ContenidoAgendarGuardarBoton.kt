/*
 * Save button of the overlap confirmation. A tap clears confirmarEmpalme and then calls guardar,
 * handing on every piece of form state and each callback this composable receives.
 */
package com.dalverio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R
import com.dalverio.app.data.Cita
import com.dalverio.app.data.Conversacion

/** Botón que cierra la confirmación de empalme y guarda la cita. */
@Composable
internal fun ContenidoAgendarGuardarBoton(
    lugar: MutableState<String>,
    nota: MutableState<String>,
    inicio: Long?,
    inicial: Cita?,
    duracion: MutableIntState,
    onGuardando: (Boolean) -> Unit,
    modalidad: MutableState<String>,
    onCerrar: () -> Unit,
    conversacion: Conversacion?,
    onCreada: (Long) -> Unit,
    confirmarEmpalme: MutableState<Boolean>,
    guardando: MutableState<Boolean>,
    error: MutableState<Int?>,
    cambioConsultaPara: MutableState<Boolean>
) {
    // The prompt flag is cleared before guardar runs, so closing the prompt does not depend on how
    // saving turns out. The arguments are positional, so they must follow guardar's own parameter
    // order, which differs from the order of this function's parameters.
    TextButton(
        onClick = {
            confirmarEmpalme.value = false
            guardar(
                inicio,
                inicial,
                onGuardando,
                conversacion,
                guardando,
                lugar,
                nota,
                error,
                cambioConsultaPara,
                duracion,
                modalidad,
                onCerrar,
                onCreada
            )
        }
    ) {
        Text(stringResource(R.string.btn_guardar))
    }
}
