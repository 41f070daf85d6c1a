/*
 * Content-type function that returns null for every item it receives.
 */
package com.dalverio.app.ui.screens

object NullContentType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
