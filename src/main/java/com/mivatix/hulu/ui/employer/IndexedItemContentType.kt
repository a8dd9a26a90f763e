/*
 * Turns an item-based content type lambda into an index-based one by looking up the item.
 */
package com.mivatix.hulu.ui.employer

internal class IndexedItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
