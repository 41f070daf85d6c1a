/*
 * Maps a list position to the content type of the element there.
 */
package com.dalverio.app.ui.screens

internal class HiloChatContentTypes(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
