package com.dalverio.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.TealPrimary

/** Casilla de consentimiento de los formularios: toda la fila la marca o desmarca. */
@Composable
fun CasillaConsentimiento(aceptado: Boolean, alCambiar: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .toggleable(value = aceptado, role = Role.Checkbox, onValueChange = alCambiar),
    ) {
        // The Checkbox takes no clicks itself, so a tap is handled once, by the row.
        Checkbox(
            checked = aceptado,
            onCheckedChange = null,
            modifier = Modifier.padding(top = 2.dp),
            colors = CheckboxDefaults.colors(checkedColor = TealPrimary),
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.form_consentimiento), color = DarkBlueText, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
