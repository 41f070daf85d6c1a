/*
 * Supplies one shared semantics callback that sets no properties on its receiver.
 */
package com.dalverio.app.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Bloque de semántica vacío. */
internal object ListaConversacionesSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {}
}
