package com.dalverio.app.ui.screens.membresia

import androidx.compose.runtime.Composer
import com.dalverio.app.data.pagos.PlanMembresia
import com.dalverio.app.data.pagos.PreciosPlanes

/**
 * Captures every argument of membresiaContent so it can be called later with only a Composer and
 * an Int.
 */
class MembresiaScreenUiLambda(
    private val ui: MembresiaUi,
    private val enabled: Boolean,
    private val pagar: EstadoPagar,
    private val visible: Boolean,
    private val onPrimary: () -> Unit,
    private val planes: PreciosPlanes,
    private val onSecondary: () -> Unit,
    private val onPlan: (PlanMembresia) -> Unit,
    private val onTertiary: () -> Unit,
    private val onPagar: (PlanMembresia) -> Unit,
    private val onClose: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer, Int) -> Unit {
    /**
     * Argument order must match membresiaContent exactly; changed, changed1, changed2 and value go
     * through unmodified.
     */
    override fun invoke(composer: Composer, value: Int) {
        membresiaContent(
            ui,
            enabled,
            pagar,
            visible,
            onPrimary,
            planes,
            onSecondary,
            onPlan,
            onTertiary,
            onPagar,
            onClose,
            changed,
            changed1,
            changed2,
            composer,
            value
        )
    }
}
