/*
 * Maps a list index to the key computed for that item.
 */
package com.dalverio.app.ui.screens

class ClaveCita(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
