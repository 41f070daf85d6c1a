/*
 * Turns a doctor's schedule into display lines: schedule blocks get localized day names and
 * connectors, otherwise the plain schedule text is used.
 */
package com.dalverio.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.dalverio.app.R
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.HorarioFormato

/** Horario formateado del médico (reactivo al idioma). */
@Composable
fun lineasHorario(doctor: Doctor): List<String> =
    if (doctor.scheduleBlocks.isEmpty()) {
        HorarioFormato.lineasTexto(doctor.schedule)      // sin bloques: texto del horario
    } else {
        // Resources are read here, so the lines recompose when the language changes.
        HorarioFormato.lineas(
            doctor.scheduleBlocks,
            stringArrayResource(R.array.horario_dias).toList(),
            stringResource(R.string.horario_hasta_dia),
            stringResource(R.string.horario_y)
        )
    }
