/*
 * Shows the agenda's empty state, choosing the title by whether a date range filter is active,
 * while the icon, help text and teal icon background stay the same.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R
import com.dalverio.app.ui.components.EstadoVacio
import com.dalverio.app.ui.theme.tealLight

// Empty-state item of the agenda list; the message depends on whether a date range is filtered.
class AgendaConsultorioVacio(
    private val rango: Pair<Long, Long>?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null rango gives the plain no-appointments title, and any non-null pair gives the
        // filtered title.
        EstadoVacio(
            titulo = stringResource(if (rango == null) R.string.cal_sin_citas else R.string.cal_sin_citas_filtro),
            icono = Icons.Outlined.CalendarMonth,
            texto = stringResource(R.string.cal_agenda_vacia_ayuda),
            fondoIcono = tealLight
        )
    }
}
