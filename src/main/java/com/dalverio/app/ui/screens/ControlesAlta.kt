/*
 * Three composables each show a title and a picker button, and report the user's choice as a
 * string through a callback. The caller holds the value and passes it back in as `valor` or `uri`,
 * so nothing is stored here between recompositions. The time and date pickers read the current
 * string to set the native dialog's starting value. They write the result with `Locale.ROOT`, so
 * the digits stay ASCII whatever the device locale. The attachment picker opens the system
 * document chooser, tries to keep a lasting read grant, and then hands back the URI text.
 */
package com.dalverio.app.ui.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R
import com.dalverio.app.data.Registro
import com.dalverio.app.ui.components.BotonSecundario
import java.util.Calendar
import java.util.Locale

/**
 * Expects `valor` as "HH:mm". A missing or unparsable part falls back on its own, hour to 9 and
 * minute to 0; for example "14:xx" opens the dialog at 14:00 and a blank value opens it at 09:00.
 */
@Composable
fun HoraSeleccionable(
    @StringRes textoId: Int,
    valor: String,
    cambiar: (String) -> Unit,
) {
    val context = LocalContext.current
    val titulo = stringResource(textoId)
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = titulo)
        BotonSecundario(
            texto = valor.ifBlank { stringResource(R.string.alta_app_elegir_hora) },
            onClick = {
                val partes = valor.split(':')
                val hora = partes.firstOrNull()?.toIntOrNull() ?: 9
                val minuto = partes.getOrNull(1)?.toIntOrNull() ?: 0
                val selector = TimePickerDialog.OnTimeSetListener { _, horaElegida, minutoElegido ->
                    cambiar(String.format(Locale.ROOT, "%02d:%02d", horaElegida, minutoElegido))
                }
                TimePickerDialog(context, selector, hora, minuto, true).apply {
                    // The dialog's title repeats the label shown above the button.
                    setTitle(titulo)
                    show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Expects `valor` as "yyyy-MM-dd". Year, month and day each fall back to today's value on their
 * own when that part is missing or not a number.
 */
@Composable
fun FechaSeleccionable(
    valor: String,
    cambiar: (String) -> Unit,
) {
    val context = LocalContext.current
    val titulo = stringResource(R.string.alta_app_promo_vigencia)
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = titulo)
        BotonSecundario(
            texto = valor.ifBlank { stringResource(R.string.alta_app_elegir_fecha) },
            onClick = {
                val hoy = Calendar.getInstance()
                val partes = valor.split('-')
                val selector = DatePickerDialog.OnDateSetListener { _, anioElegido, mesElegido, diaElegido ->
                    cambiar(String.format(Locale.ROOT, "%04d-%02d-%02d", anioElegido, mesElegido + 1, diaElegido))
                }
                DatePickerDialog(
                    context,
                    selector,
                    partes.firstOrNull()?.toIntOrNull() ?: hoy.get(Calendar.YEAR),
                    partes.getOrNull(1)?.toIntOrNull()?.minus(1) ?: hoy.get(Calendar.MONTH),
                    partes.getOrNull(2)?.toIntOrNull() ?: hoy.get(Calendar.DAY_OF_MONTH),
                ).apply {
                    setTitle(titulo)
                    show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The reset button appears only when a date is set. Storing "" brings back the prompt
        // label and hides this button.
        if (valor.isNotBlank()) {
            TextButton(onClick = { cambiar("") }) {
                Text(text = stringResource(R.string.alta_app_usar_hoy))
            }
        }
    }
}

/**
 * `tieneAdjunto` lets the caller mark an attachment that already exists even when `uri` is blank.
 * Either one turns on the "chosen" label and the remove button.
 */
@Composable
fun AdjuntoSeleccionable(
    @StringRes textoId: Int,
    uri: String,
    tieneAdjunto: Boolean,
    permitirPdf: Boolean = false,
    seleccionar: (String) -> Unit,
    quitar: () -> Unit,
) {
    val context = LocalContext.current
    val archivos = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { archivo ->
        archivo?.let {
            // Without a persistable grant the URI stays readable only temporarily.
            try {
                // This call throws `SecurityException` when the provider offers no persistable
                // grant. The error is logged as a warning and the URI is still passed on, so the
                // selection itself goes ahead.
                context.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (error: SecurityException) {
                Registro.advertencia(
                    evento = "alta_app.archivo_permiso_temporal",
                    detalle = error.javaClass.simpleName,
                )
            }
            seleccionar(it.toString())
        }
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = stringResource(textoId))
        if (uri.isNotBlank() || tieneAdjunto) {
            Text(text = stringResource(R.string.alta_app_archivo_elegido))
        }
        BotonSecundario(
            texto = stringResource(R.string.alta_app_elegir_archivo),
            onClick = {
                val tipos = if (permitirPdf) {
                    // With PDFs allowed, the filter lists exact MIME types; otherwise any image
                    // subtype is accepted.
                    arrayOf("application/pdf", "image/jpeg", "image/png", "image/webp")
                } else {
                    arrayOf("image/*")
                }
                archivos.launch(tipos)
            },
            modifier = Modifier.fillMaxWidth(),
        )
        if (uri.isNotBlank() || tieneAdjunto) {
            // Removal is left entirely to the caller; this composable never clears `uri` itself.
            TextButton(onClick = quitar) {
                Text(text = stringResource(R.string.alta_app_quitar_adjunto))
            }
        }
    }
}
