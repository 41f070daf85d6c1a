/*
 * Draws a section header row for the conversation list's lazy content. The label is fixed at
 * construction and rendered through EtiquetaSeccion with extra top padding.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalverio.app.ui.components.EtiquetaSeccion

/** Encabezado de sección de la lista de conversaciones. */
internal class ListaConversacionesEtiqueta(
    private val etiqueta: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EtiquetaSeccion(etiqueta, Modifier.padding(top = 4.dp))
    }
}
