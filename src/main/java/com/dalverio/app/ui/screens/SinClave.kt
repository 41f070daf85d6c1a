/*
 * Returns null for any item, so no per-item key is supplied.
 */
package com.dalverio.app.ui.screens

class SinClave : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
