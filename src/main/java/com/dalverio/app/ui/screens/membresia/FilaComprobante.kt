package com.dalverio.app.ui.screens.membresia

import com.dalverio.app.data.pagos.PlanMembresia

/** Fila ya destilada para la hoja de compartir. */
data class FilaComprobante(
    val etiqueta: EtiquetaComprobante,
    val texto: String? = null,
    val plan: PlanMembresia? = null,
)
