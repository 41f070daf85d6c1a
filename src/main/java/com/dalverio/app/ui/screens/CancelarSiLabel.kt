/*
 * Renders a red row label that shows the in-progress text while the shared cancelando flag is
 * true.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.dalverio.app.R
import com.dalverio.app.ui.theme.EmergencyRed

internal class CancelarSiLabel(val cancelando: MutableState<Boolean>) {
    /**
     * Reading cancelando.value during composition makes the label redraw whenever the flag flips.
     */
    @Composable
            operator fun invoke(rowScope: RowScope) { Text(
                        stringResource(if (cancelando.value) R.string.aud_cancelando else R.string.citas_cancelar_si),
                        color = EmergencyRed,
                    ) }
}
