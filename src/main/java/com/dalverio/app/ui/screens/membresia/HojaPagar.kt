/*
 * Shows the plan sheet: the user picks the monthly or annual plan, sees each price with its suffix
 * and the annual saving, and taps pay. The chosen plan lives in local state that is rebuilt
 * whenever `plan` changes; a `plan` that is not bought through Mercado Pago falls back to monthly.
 * Tapping pay hands the current choice to `onPagar`, and the caller sends back `pagar`, which
 * drives the button's spinner and the error text. `textoSufijo` and `textoMensaje` turn enum
 * values into string resource ids for the sheet.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.data.pagos.MembresiaLogica
import com.dalverio.app.data.pagos.PlanMembresia
import com.dalverio.app.data.pagos.PreciosPlanes
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.emergencyRed
import com.dalverio.app.ui.theme.tealDark
import com.dalverio.app.ui.theme.tealPrimary
import com.dalverio.app.ui.theme.textoSuave

/**
 * Hoja de planes: mensual / anual con su precio y sufijo, el ahorro del anual, el botón de pagar
 * (cargando mientras se crea la preferencia) y el mensaje del fallo.
 */
@Composable
internal fun HojaPagar(
    plan: PlanMembresia,
    pagar: EstadoPagar,
    planes: PreciosPlanes,
    onPagar: (PlanMembresia) -> Unit,
) {
    // Solo se eligen planes que se compran con Mercado Pago.
    var elegido by remember(plan) { mutableStateOf(plan.takeIf { it.seCompraConMercadoPago } ?: PlanMembresia.MENSUAL) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.pagos_hoja_titulo), color = darkBlueText, style = MaterialTheme.typography.titleLarge)
        // Only these two options are drawn, in this order, whatever `plan` holds, so a preselected
        // plan outside this list never appears as checked.
        listOf(PlanMembresia.MENSUAL, PlanMembresia.ANUAL).forEach { opcion ->
            TarjetaPago(onClick = { elegido = opcion }) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both the card and the radio button set `elegido`, so a tap anywhere on the
                    // card selects that option.
                    RadioButton(
                        selected = opcion == elegido,
                        onClick = { elegido = opcion },
                        colors = RadioButtonDefaults.colors(selectedColor = tealPrimary),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            opcion.nombreDePlan(),
                            color = darkBlueText,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                        )
                        // The price is the short amount, a space, then the suffix text: ANUAL gets
                        // the year suffix and every other option the month suffix.
                        Text(
                            MembresiaLogica.montoCorto(planes.de(opcion)) + " " +
                                stringResource(textoSufijo(if (opcion == PlanMembresia.ANUAL) SufijoPrecio.ANIO else SufijoPrecio.MES)),
                            color = darkBlueText,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // The saving line appears only under ANUAL and only when `ahorroAnual` is
                        // above zero; a zero or negative saving hides it.
                        if (opcion == PlanMembresia.ANUAL && planes.ahorroAnual > 0.0) {
                            Text(
                                stringResource(R.string.pagos_hoja_ahorro, MembresiaLogica.montoCorto(planes.ahorroAnual)),
                                color = tealDark,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
        Text(stringResource(R.string.pagos_precio_iva), color = textoSuave, style = MaterialTheme.typography.bodyMedium)
        // `onPagar` reads `elegido` when the click happens, so it gets the latest selection; the
        // button shows loading only while `pagar` equals `EstadoPagar.Cargando`.
        BotonPago(
            texto = stringResource(R.string.pagos_hoja_pagar),
            onClick = { onPagar(elegido) },
            primario = true,
            cargando = pagar == EstadoPagar.Cargando,
        )
        // The `is` check smart-casts `pagar` so `mensaje` can be read, and the polite live region
        // makes accessibility services announce the error when it appears.
        if (pagar is EstadoPagar.Fallo) {
            Text(
                stringResource(textoMensaje(pagar.mensaje)),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = emergencyRed,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The `when` covers every value with no `else`, so adding a `SufijoPrecio` value stops compilation
 * until it gets a string. `IVA` maps to the same resource as the VAT note in the sheet.
 */
internal fun textoSufijo(sufijo: SufijoPrecio): Int = when (sufijo) {
    SufijoPrecio.MES -> R.string.pagos_sufijo_mes
    SufijoPrecio.ANIO -> R.string.pagos_sufijo_anio
    SufijoPrecio.IVA -> R.string.pagos_precio_iva
    SufijoPrecio.AHORA -> R.string.pagos_sufijo_ahora
}

/**
 * Covers every `MensajePago` value with no `else`, so a new failure reason must be given its own
 * string before the code compiles.
 */
internal fun textoMensaje(mensaje: MensajePago): Int = when (mensaje) {
    MensajePago.GENERICO -> R.string.pagos_error_generico
    MensajePago.SESION -> R.string.pagos_error_sesion
    MensajePago.PERMISO -> R.string.pagos_error_permiso
    MensajePago.PLAN_NO_DISPONIBLE -> R.string.pagos_error_plan_no_disponible
    MensajePago.NO_CONFIGURADO -> R.string.pagos_error_no_configurado
    MensajePago.RED -> R.string.pagos_error_red
    MensajePago.AUN_NO_RENOVABLE -> R.string.pagos_error_aun_no_renovable
    MensajePago.DEMASIADOS_INTENTOS -> R.string.pagos_error_demasiados_intentos
}
