/*
 * Maps a list index to the content type of that item.
 */
package com.dalverio.app.ui.screens

class TipoCita(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
