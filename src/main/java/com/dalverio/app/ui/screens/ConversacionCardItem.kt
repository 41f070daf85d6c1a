/*
 * Adds one bordered, clickable card per conversation to a lazy list. For each conversation it
 * works out the state and the name of the other party, which is the visible patient name for a
 * doctor and the doctor's name otherwise, and passes both to ConversacionItemBody to draw the
 * content.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dalverio.app.R
import com.dalverio.app.data.Conversacion
import com.dalverio.app.ui.components.nombrePacienteVisible
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.lightGrayBorder

/** Filas lazy de la lista de conversaciones. */
internal fun LazyListScope.conversacionCardItems(
    conversaciones: List<Conversacion>,
    medico: Boolean,
    abrir: (Conversacion) -> Unit,
) {
    // No key is passed, so rows are identified by their position in the list.
    items(conversaciones) { conversacion ->
        val estado = conversacion.estado()
        // El médico ve al paciente; el paciente ve al doctor.
        val contraparte = if (medico) nombrePacienteVisible(conversacion.pacienteNombre) else conversacion.doctorNombre
        // mergeDescendants turns the card's children into one accessibility node. The click label
        // comes from a string resource, and the click lambda is remembered per abrir and
        // conversation.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(
                    mergeDescendants = true,
                    properties = remember<SemanticsPropertyReceiver.() -> Unit> { { } },
                )
                .clickable(
                    onClickLabel = stringResource(R.string.chat_abrir),
                    onClick = remember(abrir, conversacion) { { abrir(conversacion) } },
                ),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = cardBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, lightGrayBorder),
        ) {
            // The body receives the state and counterpart computed above, alongside the
            // conversation itself.
            ConversacionItemBody(medico = medico, estado = estado, contraparte = contraparte, conversacion = conversacion)
        }
    }
}
