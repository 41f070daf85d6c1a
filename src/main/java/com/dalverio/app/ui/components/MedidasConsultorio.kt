package com.dalverio.app.ui.components

import androidx.compose.ui.unit.dp

/** Márgenes y separaciones del módulo Consultorio del médico. */
internal object MedidasConsultorio {
    /**
     * Separate from MedidasMedico.margen; changing one leaves the other at 16 dp.
     */
    val margen = 16.dp
    val espacio = 12.dp
}
