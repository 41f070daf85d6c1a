/*
 * Turns a per-promotion content-type function into an index lookup over the given list.
 */
package com.dalverio.app.ui.screens

import com.dalverio.app.model.Promocion

internal class TodoPlayaContentTypeLookup(
    private val contentType: (Promocion) -> Any?,
    private val items: List<Promocion>
) {
    val invoke: (Int) -> Any? = { contentType(items[it]) }
}
