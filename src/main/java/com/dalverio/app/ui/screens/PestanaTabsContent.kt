/*
 * Emits two tabs sharing one MutableIntState: clicking a tab writes its index, and a tab is
 * selected when the state equals that index.
 */
package com.dalverio.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource

import com.dalverio.app.R

/** Las dos pestañas de la lista de citas; la seleccionada sigue a [pestana]. */
internal class PestanaTabsContent(val pestana: MutableIntState) {
    /**
     * Reading intValue in both selected checks recomposes the tabs whenever the index changes.
     */
    @Composable
            operator fun invoke() { Tab(
                        selected = pestana.intValue == 0,
                        onClick = { pestana.intValue = 0 },
                        text = { Text(stringResource(R.string.citas_proximas)) },
                    )
                    // Any value other than 0 or 1 leaves neither tab selected.
                    Tab(
                        selected = pestana.intValue == 1,
                        onClick = { pestana.intValue = 1 },
                        text = { Text(stringResource(R.string.citas_historial)) },
                    ) }
}
