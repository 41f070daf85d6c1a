package com.dalverio.app.ui.components

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.data.PacientesRepository.ResultadoEliminar
import com.dalverio.app.ui.theme.EmergencyRed

/** Elimina la cuenta del paciente tras confirmarlo y avisa del resultado. */
@Composable
fun BotonEliminarCuenta(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var confirmando by remember { mutableStateOf(false) }
    var eliminando by remember { mutableStateOf(false) }
    TextButton(onClick = { confirmando = true }, enabled = !eliminando, modifier = modifier) {
        Text(stringResource(R.string.eliminar_cuenta), color = EmergencyRed)
    }
    if (confirmando) {
        AlertDialog(
            onDismissRequest = { confirmando = false },
            title = { Text(stringResource(R.string.eliminar_cuenta)) },
            text = { Text(stringResource(R.string.eliminar_cuenta_confirmar)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmando = false
                    eliminando = true
                    PacientesRepository.eliminarCuenta { resultado ->
                        eliminando = false
                        val aviso = when (resultado) {
                            ResultadoEliminar.LISTO -> R.string.eliminar_cuenta_listo
                            ResultadoEliminar.ES_MEDICO -> R.string.eliminar_cuenta_es_medico
                            ResultadoEliminar.REAUTENTICAR -> R.string.eliminar_cuenta_reautenticar
                            ResultadoEliminar.ERROR -> R.string.eliminar_cuenta_error
                        }
                        Toast.makeText(context, aviso, Toast.LENGTH_LONG).show()
                    }
                }) { Text(stringResource(R.string.eliminar_cuenta), color = EmergencyRed) }
            },
            dismissButton = {
                TextButton(onClick = { confirmando = false }) { Text(stringResource(R.string.cancelar)) }
            }
        )
    }
}
