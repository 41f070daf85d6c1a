/*
 * Wraps HojaPagar for use inside a bottom sheet. It holds the screen's state, prices and pay
 * callback, and when invoked with the sheet's ColumnScope it draws the sheet for ui.planSugerido.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dalverio.app.data.pagos.PlanMembresia
import com.dalverio.app.data.pagos.PreciosPlanes

/** Bottom sheet content offering payment for the suggested plan. */
internal class MembresiaContenidoSheet(
    private val ui: MembresiaUi,
    private val pagar: EstadoPagar,
    private val planes: PreciosPlanes,
    private val onPagar: (PlanMembresia) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        HojaPagar(ui.planSugerido, pagar, planes, onPagar)
    }
}
