package com.dalverio.app.ui.screens

import androidx.compose.runtime.Composable

import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.Conversacion
import com.dalverio.app.data.FichaResumen

/**
 * Vuelve a componer el contenido del panel médico con los mismos argumentos.
 */
class RecomponerPanelMedico(
            val ficha: FichaResumen,
            val esCovid: Boolean,
            val saludo: ConsultorioLogica.Saludo,
            val conversacion: Conversacion?,
            val turnos: List<PanelMedicoCola.Turno>,
            val onTurno: (PanelMedicoCola.Turno) -> Unit,
            val onEnspera: () -> Unit,
            val onCerrar: () -> Unit,
            val onAtender: () -> Unit,
            val onReanudar: () -> Unit,
            val consultaActiva: Boolean,
            val claveSegura: Boolean,
            val onAbrirClave: () -> Unit
        ) { @Composable operator fun invoke() { PanelMedicoContent(
                        ficha = ficha,
                        esCovid = esCovid,
                        saludo = saludo,
                        conversacion = conversacion,
                        turnos = turnos,
                        onTurno = onTurno,
                        onEnspera = onEnspera,
                        onCerrar = onCerrar,
                        onAtender = onAtender,
                        onReanudar = onReanudar,
                        consultaActiva = consultaActiva,
                        claveSegura = claveSegura,
                        onAbrirClave = onAbrirClave,
                    ) } }
