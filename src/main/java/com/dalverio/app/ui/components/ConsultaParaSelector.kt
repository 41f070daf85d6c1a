/*
 * Builds the dialog where the user says whether a consultation is for themself or for another
 * person, and the header text that describes that choice. textoConsultaPara turns a saved
 * ConsultaPara into one localized sentence. SelectorConsultaPara keeps the form in local Compose
 * state, seeded once from `actual`. It hands a finished ConsultaPara to onContinuar only when the
 * user presses Continue. For "another person", validarConsultaOtra decides which error messages
 * show, and consultaOtra decides whether a value is produced at all. A second, independent dialog
 * shows the extra information and is drawn over the first while infoAbierto is true.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.R
import com.dalverio.app.data.ConsultaPara
import com.dalverio.app.data.ErrorConsultaPara
import com.dalverio.app.data.PARENTESCOS
import com.dalverio.app.data.consultaOtra
import com.dalverio.app.data.validarConsultaOtra
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.GrayText
import com.dalverio.app.ui.theme.TealPrimary

// Texto de cabecera que indica para quién es la consulta.
@Composable
fun textoConsultaPara(cp: ConsultaPara): String = if (!cp.esOtra) {
    // The "for me" case needs no name, age or relationship, so it uses a fixed string.
    stringResource(R.string.cp_header_mi)
} else {
    // The label is taken from cp_parentescos_min at the position cp.parentesco has in PARENTESCOS.
    // If the value is not in that list, indexOf gives -1, getOrNull gives null and the label
    // becomes an empty string.
    val parentesco = stringArrayResource(R.array.cp_parentescos_min)
        .getOrNull(com.dalverio.app.data.PARENTESCOS.indexOf(cp.parentesco))
        .orEmpty()
    // Age 0 has its own string instead of going through the plurals. In the plural call, cp.edad
    // is passed twice: first to pick the plural form, then as the format argument, so age 5
    // selects the "other" form and prints 5.
    val edadTxt = if (cp.edad == 0) stringResource(R.string.cp_edad_cero)
    else pluralStringResource(R.plurals.cp_edad_texto, cp.edad, cp.edad)
    // Format arguments are passed in the order name, age text, relationship, which the
    // cp_header_otra resource has to match.
    stringResource(R.string.cp_header_otra, cp.nombre, edadTxt, parentesco)
}

/**
 * Selector "¿Para quién es esta consulta?".
 *
 *  - guardando = bloquea "Continuar" y "Atrás"
 *  - error = mensaje si el guardado falló
 */
@Composable
fun SelectorConsultaPara(
    actual: ConsultaPara?,
    guardando: Boolean = false,
    error: Boolean = false,
    onContinuar: (ConsultaPara) -> Unit,
    onCerrar: () -> Unit,
) {
    // remember has no keys, so every field is seeded from `actual` only on first composition. A
    // different `actual` passed later does not reset the form.
    var esOtra by remember { mutableStateOf(actual?.esOtra == true) }
    // Name, age and relationship are prefilled only when `actual` is an "other person" value; for
    // YO or null they start empty.
    var nombre by remember { mutableStateOf(actual?.takeIf { it.esOtra }?.nombre ?: "") }
    // Age is edited as text and converted only when the form is checked on Continue.
    var edad by remember { mutableStateOf(actual?.takeIf { it.esOtra }?.edad?.toString() ?: "") }
    // Null means no relationship chosen yet.
    var parentesco by remember { mutableStateOf(actual?.takeIf { it.esOtra }?.parentesco) }
    // The confirmation always starts unticked, even when reopening with previously saved data, so
    // the user must tick it again each time.
    var confirmado by remember { mutableStateOf(false) }
    // Errores visibles: vacíos hasta que el usuario prueba a continuar.
    var errores by remember { mutableStateOf<List<ErrorConsultaPara>>(emptyList()) }
    // Controls whether the relationship dropdown is expanded.
    var menuParentesco by remember { mutableStateOf(false) }
    // While true, the information dialog below is composed on top of this one.
    var infoAbierto by remember { mutableStateOf(false) }

    // Localized relationship labels; the label at index i stands for PARENTESCOS[i] both when
    // displaying and when choosing.
    val parentescos = stringArrayResource(R.array.cp_parentescos)

    // Back presses and taps outside are ignored while guardando is true, matching the disabled
    // buttons.
    AlertDialog(
        onDismissRequest = { if (!guardando) onCerrar() },
        confirmButton = {
            Button(
                onClick = {
                    if (!esOtra) {
                        // The "for me" path skips validation entirely and sends ConsultaPara.YO
                        // straight away.
                        onContinuar(ConsultaPara.YO)
                    } else {
                        // Errors are recomputed on every press, so messages appear only after the
                        // first attempt to continue. Fixing a field does not hide its message
                        // until the next press or a change of radio option.
                        errores = validarConsultaOtra(nombre, edad, parentesco, confirmado)
                        // onContinuar runs only if consultaOtra returns a value; on null the
                        // dialog stays open showing the errors just set.
                        consultaOtra(nombre, edad, parentesco, confirmado)?.let(onContinuar)
                    }
                },
                enabled = !guardando,
                colors = ButtonDefaults.buttonColors(containerColor = TealPrimary),
            ) { Text(stringResource(R.string.cp_continuar)) }
        },
        dismissButton = {
            OutlinedButton(onClick = onCerrar, enabled = !guardando) {
                Text(stringResource(R.string.cp_atras))
            }
        },
        title = { Text(stringResource(R.string.cp_titulo)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One text style is shared by every label and message in the form.
                val style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp)
                // "Para mí": activa. "Para otra persona": también activa.
                listOf(
                    false to R.string.cp_para_mi,
                    true to R.string.cp_para_otra,
                ).forEach { (otra, labelRes) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = esOtra == otra,
                                role = Role.RadioButton,
                                onClick = {
                                    if (esOtra != otra) confirmado = false
                                    esOtra = otra
                                    errores = emptyList()
                                },
                            ),
                    ) {
                        // onClick is null so taps go to the Row's selectable, giving one click
                        // target. That handler resets confirmado only when the choice actually
                        // changes, and clears the errors on every tap.
                        RadioButton(
                            selected = esOtra == otra,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = TealPrimary),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(labelRes), color = DarkBlueText, style = style)
                    }
                }

                // The other-person fields are hidden for "for me", but their state is kept, so
                // switching back shows the earlier entries again.
                if (esOtra) {
                    // Any edit longer than 80 characters is rejected whole: pasting 81 characters
                    // leaves the old value in place.
                    OutlinedTextField(
                        value = nombre,
                        onValueChange = {
                            if (it.length <= 80) {
                                // Every accepted change to the name clears the confirmation, so
                                // the tick always refers to the data currently shown.
                                nombre = it
                                confirmado = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = style,
                        label = { Text(stringResource(R.string.cp_nombre)) },
                        placeholder = { Text(stringResource(R.string.cp_nombre_placeholder)) },
                        isError = ErrorConsultaPara.NOMBRE in errores,
                        supportingText = if (ErrorConsultaPara.NOMBRE in errores) {
                            { Text(stringResource(R.string.cp_error_nombre)) }
                        } else null,
                        singleLine = true,
                    )

                    // Only up to three digits are accepted: "12a" and "1000" are rejected, while
                    // "" is allowed so the field can be cleared. Leading zeros such as "007" pass
                    // here and are left to the validation.
                    OutlinedTextField(
                        value = edad,
                        onValueChange = {
                            if (it.length <= 3 && it.all(Char::isDigit)) {
                                edad = it
                                confirmado = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = style,
                        label = { Text(stringResource(R.string.cp_edad)) },
                        isError = ErrorConsultaPara.EDAD in errores,
                        supportingText = {
                            if (ErrorConsultaPara.EDAD in errores) {
                                Text(stringResource(R.string.cp_error_edad))
                            }
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )

                    // Parentesco: menú desplegable.
                    Text(
                        stringResource(R.string.cp_parentesco),
                        color = GrayText,
                        style = style,
                    )
                    // The Box anchors the DropdownMenu to the button so the menu opens at the
                    // button.
                    Box {
                        OutlinedButton(
                            onClick = { menuParentesco = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Finds the stored relationship's position in PARENTESCOS to pick its
                            // localized label.
                            val idx = parentesco?.let {
                                com.dalverio.app.data.PARENTESCOS.indexOf(it)
                            }
                            // Shows a dash both when nothing is chosen and when the stored value
                            // is not in PARENTESCOS (index -1 gives null from getOrNull).
                            Text(idx?.let { parentescos.getOrNull(it) } ?: "—")
                        }
                        // Closing the menu without a choice leaves the relationship and the
                        // confirmation unchanged.
                        DropdownMenu(
                            expanded = menuParentesco,
                            onDismissRequest = { menuParentesco = false },
                        ) {
                            // Choosing a label stores the PARENTESCOS entry at the same index and
                            // clears the confirmation.
                            parentescos.forEachIndexed { i, label ->
                                DropdownMenuItem(
                                    text = { Text(label) },
                                    onClick = {
                                        parentesco = PARENTESCOS[i]
                                        confirmado = false
                                        menuParentesco = false
                                    },
                                )
                            }
                        }
                    }
                    // The dropdown button has no error state, so the relationship error is shown
                    // as separate red text beneath it.
                    if (ErrorConsultaPara.PARENTESCO in errores) {
                        Text(
                            stringResource(R.string.cp_error_parentesco),
                            color = EmergencyRed,
                            style = style,
                        )
                    }

                    // Aviso + enlace "más información".
                    Text(
                        stringResource(R.string.cp_aviso),
                        color = DarkBlueText,
                        style = style,
                    )
                    // Opens the information dialog without touching any form state.
                    TextButton(onClick = { infoAbierto = true }) {
                        Text(
                            stringResource(R.string.cp_info_enlace),
                            color = TealPrimary,
                        )
                    }

                    // Casilla de confirmación (obligatoria, no marcada por defecto).
                    Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = confirmado,
                                role = Role.Checkbox,
                                onClick = { confirmado = !confirmado },
                            ),
                    ) {
                        // onCheckedChange is null; the Row's selectable toggles confirmado so the
                        // whole row, text included, is tappable.
                        Checkbox(
                            checked = confirmado,
                            onCheckedChange = null,
                            modifier = Modifier.padding(top = 2.dp),
                            colors = CheckboxDefaults.colors(checkedColor = TealPrimary),
                        )
                        // Unlike the other inputs, ticking the box does not clear its error, which
                        // stays until the next Continue press.
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.cp_casilla),
                            color = DarkBlueText,
                            style = style,
                        )
                    }
                    // Shown only after a Continue press in which the checks reported CASILLA.
                    if (ErrorConsultaPara.CASILLA in errores) {
                        Text(
                            stringResource(R.string.cp_error_casilla),
                            color = EmergencyRed,
                            style = style,
                        )
                    }
                }

                // The save error sits outside the other-person block, so it shows for both choices
                // whenever the caller passes error = true.
                if (error) {
                    Text(
                        stringResource(R.string.cp_error_guardar),
                        color = EmergencyRed,
                        style = style,
                    )
                }
            }
        },
    )

    // Diálogo "más información" del perfil "Para otra persona".
    if (infoAbierto) {
        // Composed after the main dialog so it appears on top; both of its close paths only reset
        // infoAbierto.
        AlertDialog(
            onDismissRequest = { infoAbierto = false },
            confirmButton = {
                TextButton(onClick = { infoAbierto = false }) {
                    Text(stringResource(R.string.cp_info_cerrar))
                }
            },
            title = { Text(stringResource(R.string.cp_info_titulo)) },
            text = {
                Text(
                    stringResource(R.string.cp_info_texto),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    color = DarkBlueText,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                )
            },
        )
    }
}
