/*
 * Confirm button for a date picker dialog: on tap it writes the chosen date as text into
 * preferredDate and closes the calendar by setting mostrarCalendario to false.
 */
package com.dalverio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun DatePickerConfirmButton(
                        estadoFecha: androidx.compose.material3.DatePickerState,
                        preferredDate: MutableState<String>,
                        mostrarCalendario: MutableState<Boolean>
                    ) {
    // With no date selected, preferredDate keeps its previous text, but the calendar is still
    // closed.
    TextButton(onClick = {
                        estadoFecha.selectedDateMillis?.let {
                            // The pattern gives the unpadded day, the Spanish (Mexico) abbreviated
                            // month and a four-digit year.
                            val fmt = java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale("es", "MX"))
                            // selectedDateMillis marks the chosen day at UTC midnight, so
                            // formatting in local time could show the previous day in zones west
                            // of UTC.
                            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                            preferredDate.value = fmt.format(java.util.Date(it))
                        }
                        mostrarCalendario.value = false
                    }) {
                        androidx.compose.material3.Text(stringResource(R.string.aceptar))
                    }
}
