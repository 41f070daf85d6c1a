/*
 * Builds the lazy-list item for the promotion at an index, showing it as a card and looking up its
 * business by negocioUid.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalverio.app.model.Negocio
import com.dalverio.app.model.Promocion

internal class TodoPlayaPromocionItem(
    private val items: List<Promocion>,
    private val negocios: Map<String, Negocio>,
    private val onEscribir: (Negocio) -> Unit
) {
    val invoke: @Composable LazyItemScope.(Int) -> Unit = { i ->
            val p = items[i]
            val neg = negocios[p.negocioUid]
            // Solo se pasa el negocio si acepta mensajes.
            TarjetaPromocion(
                p,
                neg?.takeIf { it.recibeMensajes },
                onEscribir
            )
        }
}
