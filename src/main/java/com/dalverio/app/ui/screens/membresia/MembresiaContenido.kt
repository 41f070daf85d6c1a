/*
 * Draws the loaded membership screen from a prepared MembresiaUi: a status card, an optional
 * banner, one button per ui.botones entry, an optional note, a web link, the payment history and,
 * while hojaVisible is true, a modal sheet. The composable holds no state of its own. User actions
 * go back through the callbacks, and the sheet opens or closes only through the caller's
 * hojaVisible flag. The text comes from values that the private when helpers at the end map to
 * string resources; those when expressions have no else branch, so each new value needs its own
 * branch.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.data.pagos.PlanMembresia
import com.dalverio.app.data.pagos.PreciosPlanes
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.estadoAmbarFondo
import com.dalverio.app.ui.theme.estadoAmbarTinta
import com.dalverio.app.ui.theme.estadoRojoFondo
import com.dalverio.app.ui.theme.estadoRojoTinta
import com.dalverio.app.ui.theme.textoSuave

/**
 * Contenido de la pantalla de membresía ya cargada: tarjeta de estado (chip, plan, monto, filas),
 * banner, botones y nota, enlace a la web, historial y la hoja de planes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MembresiaContenido(
    ui: MembresiaUi,
    pagar: EstadoPagar,
    hojaVisible: Boolean,
    planes: PreciosPlanes,
    onAccion: (AccionMembresia) -> Unit,
    onFila: (FilaHistorial) -> Unit,
    onWeb: () -> Unit,
    onPagar: (PlanMembresia) -> Unit,
    onCerrarHoja: () -> Unit,
) {
    // Every block in the screen is spaced 12dp apart; the sheet sits outside this Column.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TarjetaPago {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
                ChipDeMembresia(ui)
                // The plan name line is drawn only when ui.plan is non-null.
                ui.plan?.let {
                    Text(
                        it.nombreDePlan(),
                        modifier = Modifier.padding(top = 10.dp),
                        color = darkBlueText,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // The suffix is nested inside the amount's let, so a sufijo with a null monto is
                // never drawn.
                ui.monto?.let { monto ->
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(monto, color = darkBlueText, style = MaterialTheme.typography.headlineLarge)
                        ui.sufijo?.let {
                            Text(stringResource(textoSufijo(it)), color = textoSuave, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                // This is a fixed founder text with no arguments, shown only when the flag is
                // true.
                if (ui.textoFundador) {
                    Text(stringResource(R.string.pagos_texto_fundador), color = textoSuave, style = MaterialTheme.typography.bodyMedium)
                }
                // Each fila pairs a label resource from etiquetaFila with its already formatted
                // value, in list order.
                ui.filas.forEach { fila -> FilaDato(stringResource(etiquetaFila(fila.etiqueta)), fila.valor) }
            }
        }

        // RECHAZO picks the red background and ink and every other banner the amber ones. For
        // icons, RECHAZO gets the error icon, PENDIENTE and VENCE_PRONTO the clock, and PAGO_DOBLE
        // and REVISION the info icon.
        ui.banner?.let { banner ->
            val rechazo = banner == BannerMembresia.RECHAZO
            AvisoPago(
                titulo = null,
                texto = if (banner == BannerMembresia.VENCE_PRONTO) {
                    // VENCE_PRONTO is the only banner with format arguments. For example,
                    // diasParaVencer = 3 fills in 3 and venceCompleto; a null day count becomes 0
                    // and a null date an empty string.
                    stringResource(R.string.pagos_banner_vence_pronto, ui.diasParaVencer ?: 0, ui.venceCompleto.orEmpty())
                } else {
                    // The remaining banners use plain text from textoBanner.
                    stringResource(textoBanner(banner))
                },
                icono = when (banner) {
                    BannerMembresia.RECHAZO -> Icons.Outlined.ErrorOutline
                    BannerMembresia.PENDIENTE, BannerMembresia.VENCE_PRONTO -> Icons.Outlined.Schedule
                    else -> Icons.Outlined.Info
                },
                fondo = if (rechazo) estadoRojoFondo else estadoAmbarFondo,
                borde = if (rechazo) estadoRojoTinta else estadoAmbarTinta,
                tinta = if (rechazo) estadoRojoTinta else estadoAmbarTinta,
            )
        }

        // Buttons appear in list order, and each click passes that button's own accion to
        // onAccion.
        ui.botones.forEach { boton ->
            BotonPago(
                texto = stringResource(textoAccion(boton.accion)),
                onClick = { onAccion(boton.accion) },
                primario = boton.primario,
                habilitado = boton.habilitado,
            )
        }
        ui.nota?.let {
            Text(stringResource(textoNota(it)), color = textoSuave, style = MaterialTheme.typography.bodyMedium)
        }
        // The same string serves as the visible text and the accessibility description.
        EnlacePago(
            texto = stringResource(R.string.pagos_web),
            icono = Icons.AutoMirrored.Outlined.OpenInNew,
            descripcion = stringResource(R.string.pagos_web),
            onClick = onWeb,
        )

        // The heading is skipped when there is no history, so an empty list leaves no title
        // behind.
        if (ui.historial.isNotEmpty()) {
            Text(
                stringResource(R.string.pagos_historial),
                color = darkBlueText,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // Solo la fila de un pago que cubre un periodo abre su comprobante.
        ui.historial.forEach { fila ->
            TarjetaPago(onClick = if (fila.comprobante) ({ onFila(fila) }) else null) {
                // Each history row has the plan and details on the left and a status chip on the
                // right.
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight(1f) lets this column take the remaining width, which pushes the
                    // chip to the end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            fila.plan?.nombreDePlan().orEmpty(),
                            color = darkBlueText,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                        )
                        // The monto and fecha are shown joined by a middle dot, as they come.
                        Text("${fila.monto} · ${fila.fecha}", color = textoSuave, style = MaterialTheme.typography.bodyMedium)
                    }
                    // A row under review shows the review chip instead of its estado chip.
                    if (fila.enRevision) ChipEnRevision() else ChipDePago(fila.estado)
                }
            }
        }
    }

    // The sheet stays composed while hojaVisible is true. Dismissing it only calls onCerrarHoja,
    // so the caller has to clear the flag for the sheet to close.
    if (hojaVisible) {
        ModalBottomSheet(onDismissRequest = onCerrarHoja, containerColor = cardBackground) {
            // A new MembresiaContenidoSheet is built on each recomposition and called with the
            // sheet's ColumnScope.
            MembresiaContenidoSheet(ui, pagar, planes, onPagar)(this)
        }
    }
}

/**
 * This maps each row label to its string resource.
 */
private fun etiquetaFila(etiqueta: EtiquetaFila): Int = when (etiqueta) {
    EtiquetaFila.CUBRE_HASTA -> R.string.pagos_fila_cubre_hasta
    EtiquetaFila.ULTIMO_PAGO -> R.string.pagos_fila_ultimo_pago
    EtiquetaFila.PAGO_INICIADO -> R.string.pagos_fila_pago_iniciado
    EtiquetaFila.ULTIMO_INTENTO -> R.string.pagos_fila_ultimo_intento
}

/**
 * VENCE_PRONTO has an entry here too, but the banner block formats that case itself.
 */
private fun textoBanner(banner: BannerMembresia): Int = when (banner) {
    BannerMembresia.PENDIENTE -> R.string.pagos_banner_pendiente
    BannerMembresia.PAGO_DOBLE -> R.string.pagos_banner_pago_doble
    BannerMembresia.REVISION -> R.string.pagos_banner_revision
    BannerMembresia.RECHAZO -> R.string.pagos_banner_rechazo
    BannerMembresia.VENCE_PRONTO -> R.string.pagos_banner_vence_pronto
}

/**
 * This maps each button action to its label.
 */
private fun textoAccion(accion: AccionMembresia): Int = when (accion) {
    AccionMembresia.PAGAR -> R.string.pagos_accion_pagar
    AccionMembresia.PAGAR_SIGUIENTE_MES -> R.string.pagos_accion_pagar_siguiente_mes
    AccionMembresia.VER_PLANES -> R.string.pagos_accion_ver_planes
    AccionMembresia.REINTENTAR -> R.string.pagos_accion_reintentar
    AccionMembresia.ACTUALIZAR -> R.string.pagos_accion_actualizar
}

/**
 * This maps the note under the buttons to its text.
 */
private fun textoNota(nota: NotaBoton): Int = when (nota) {
    NotaBoton.SIGUIENTE_DESDE -> R.string.pagos_nota_siguiente_desde
    NotaBoton.NO_PAGUES_OTRA_VEZ -> R.string.pagos_nota_no_pagues_otra_vez
}
