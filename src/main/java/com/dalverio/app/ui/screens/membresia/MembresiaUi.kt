/*
 * Holds everything the membership screen shows as one immutable value, with the amount and expiry
 * dates carried as strings.
 */
package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.PlanMembresia

/**
 * Nullable fields may be absent, but planSugerido must always be supplied; equality compares every
 * field, including the lists.
 */
data class MembresiaUi(
    val chip: ChipMembresia,
    val venceCorto: String?,
    val plan: PlanMembresia?,
    val monto: String?,
    val sufijo: SufijoPrecio?,
    val textoFundador: Boolean,
    val filas: List<FilaMembresia>,
    val banner: BannerMembresia?,
    val diasParaVencer: Int?,
    val venceCompleto: String?,
    val botones: List<BotonMembresia>,
    val nota: NotaBoton?,
    val planSugerido: PlanMembresia,
    val historial: List<FilaHistorial>,
)
