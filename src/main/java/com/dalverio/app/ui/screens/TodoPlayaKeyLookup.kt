/*
 * Turns a per-promotion key function into an index lookup over the list.
 */
package com.dalverio.app.ui.screens

import com.dalverio.app.model.Promocion

internal class TodoPlayaKeyLookup(
    private val key: (Promocion) -> Any,
    private val items: List<Promocion>
) {
    val invoke: (Int) -> Any = { key(items[it]) }
}
