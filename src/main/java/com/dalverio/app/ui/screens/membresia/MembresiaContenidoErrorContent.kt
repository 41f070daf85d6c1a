/*
 * Shows the load-failure message and a retry button in a padded Column. It is a class holding the
 * retry callback, and its composable invoke is called with the surrounding ColumnScope; it draws
 * its own Column whatever scope is passed.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.ui.theme.emergencyRed

/** Card content shown when the payment data could not be loaded, with a retry button. */
internal class MembresiaContenidoErrorContent(private val onReintentar: () -> Unit) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A polite live region makes screen readers announce the message when it appears,
            // without interrupting current speech.
            Text(
                text = stringResource(R.string.pagos_carga_error),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = emergencyRed,
                style = MaterialTheme.typography.bodyLarge
            )
            // The retry button uses the non-primary style and calls onReintentar directly; it
            // shows no loading state of its own.
            BotonPago(
                texto = stringResource(R.string.reintentar),
                onClick = onReintentar,
                primario = false,
                icono = Icons.Outlined.Refresh
            )
        }
    }
}
