/*
 * Shows the digital receipt for one membership payment and lets the user save or share it as a
 * document. ComprobanteScreen builds a ComprobanteUi from the payment and fallback name, turns its
 * rows into localized label/value pairs, and wires two actions that call ExportarComprobante and
 * keep the returned AvisoComprobante in local state. ComprobanteContenido holds no state and only
 * draws what it receives: the header, a card with amount, tax note, rows and footnote, two
 * buttons, and a status message once aviso is set. etiquetaComprobante gives both composables the
 * same string resource for each row label.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalverio.app.R
import com.dalverio.app.data.pagos.PagoMembresia
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.FondoSuave
import com.dalverio.app.ui.theme.TextoSuave
import com.dalverio.app.ui.theme.VerdeTexto

/**
 * Comprobante digital de un pago de membresía, con exportación a PDF o para compartir.
 */
@Composable
fun ComprobanteScreen(
    pago: PagoMembresia,
    nombreRespaldo: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on pago and nombreRespaldo, so the mapping runs again only when one of them changes
    // and ordinary recompositions reuse the same rows and file name.
    val ui = remember(pago, nombreRespaldo) { ComprobanteMapa.construir(pago, nombreRespaldo) }
    // Starts as null, so no message shows until an export action returns. It has no keys, so a
    // message already shown stays when pago changes.
    var aviso by remember { mutableStateOf<AvisoComprobante?>(null) }

    // Las etiquetas se localizan aquí y el plan se resuelve a su nombre visible.
    val etiquetas = ui.filas.map { fila ->
        stringResource(etiquetaComprobante(fila.etiqueta)) to (
            fila.texto ?: fila.plan?.nombreDePlan().orEmpty()
        )
    }
    // These strings are resolved here during composition because stringResource is composable and
    // cannot be called inside the click lambdas below.
    val titulo = stringResource(R.string.pagos_comp_titulo)
    val precioIva = stringResource(R.string.pagos_precio_iva)
    val nota = stringResource(R.string.pagos_comp_nota)

    // Each press replaces aviso with the latest result, so only the outcome of the most recent
    // action is shown.
    val onPdf = {
        aviso = ExportarComprobante.guardarOCompartir(
            contexto = context,
            nombre = ui.nombreArchivo,
            titulo = titulo,
            monto = ui.monto,
            sufijo = precioIva,
            filas = etiquetas,
            nota = nota,
        )
    }
    // Takes the same arguments as onPdf but always calls compartir rather than guardarOCompartir.
    val onCompartir = {
        aviso = ExportarComprobante.compartir(
            contexto = context,
            nombre = ui.nombreArchivo,
            titulo = titulo,
            monto = ui.monto,
            sufijo = precioIva,
            filas = etiquetas,
            nota = nota,
        )
    }

    ComprobanteContenido(
        ui = ui,
        onBack = onBack,
        aviso = aviso,
        onPdf = onPdf,
        onCompartir = onCompartir,
    )
}

@Composable
fun ComprobanteContenido(
    ui: ComprobanteUi,
    onBack: () -> Unit,
    aviso: AvisoComprobante?,
    onPdf: () -> Unit,
    onCompartir: () -> Unit,
) {
    // The whole page scrolls, so the buttons and the status message stay reachable when the card
    // is taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(FondoSuave)
            .verticalScroll(rememberScrollState()),
    ) {
        CabeceraMembresia(
            sobretitulo = stringResource(R.string.pagos_titulo),
            titulo = stringResource(R.string.pagos_comp_titulo),
            onBack = onBack,
        )
        // The two paddings add up: 16 dp on every side plus 4 dp more horizontally gives 20 dp
        // left and right and 16 dp top and bottom.
        Column(
            Modifier
                .padding(16.dp)
                .padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TarjetaPago {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
                    ChipDePago(ui.estado)
                    Text(
                        ui.monto,
                        modifier = Modifier.padding(top = 10.dp),
                        color = DarkBlueText,
                        style = MaterialTheme.typography.headlineLarge.copy(
                            fontSize = 38.sp,
                            lineHeight = 44.sp,
                        ),
                    )
                    Text(
                        stringResource(R.string.pagos_precio_iva),
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = TextoSuave,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Uses the same rule as etiquetas in ComprobanteScreen: the value is the row's
                    // text if present, otherwise the plan's visible name, and an empty string if
                    // both are null. This keeps the card in step with the exported rows.
                    ui.filas.forEach { fila ->
                        FilaDato(
                            etiqueta = stringResource(etiquetaComprobante(fila.etiqueta)),
                            valor = fila.texto ?: fila.plan?.nombreDePlan().orEmpty(),
                        )
                    }
                    Text(
                        stringResource(R.string.pagos_comp_nota),
                        modifier = Modifier.padding(top = 12.dp),
                        color = TextoSuave,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            BotonPago(
                texto = stringResource(R.string.pagos_comp_pdf),
                onClick = onPdf,
                primario = true,
                icono = Icons.Outlined.Download,
            )
            BotonPago(
                texto = stringResource(R.string.pagos_comp_compartir),
                onClick = onCompartir,
                primario = false,
            )

            // Only GUARDADO counts as success. Any other value shows the error text in red. The
            // polite live region lets accessibility services announce the message when it appears
            // or changes.
            aviso?.let {
                Text(
                    stringResource(
                        if (it == AvisoComprobante.GUARDADO) R.string.pagos_comp_guardado
                        else R.string.pagos_comp_error,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (it == AvisoComprobante.GUARDADO) VerdeTexto else EmergencyRed,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * The when covers every EtiquetaComprobante value without an else branch, so adding a new label
 * fails to compile until it gets a string resource here.
 */
private fun etiquetaComprobante(etiqueta: EtiquetaComprobante): Int = when (etiqueta) {
    EtiquetaComprobante.MEDICO -> R.string.pagos_comp_medico
    EtiquetaComprobante.PLAN -> R.string.pagos_comp_plan
    EtiquetaComprobante.PERIODO -> R.string.pagos_comp_periodo
    EtiquetaComprobante.FECHA_PAGO -> R.string.pagos_comp_fecha
    EtiquetaComprobante.OPERACION -> R.string.pagos_comp_operacion
}
