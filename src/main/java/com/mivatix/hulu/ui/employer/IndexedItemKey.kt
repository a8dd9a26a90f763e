/*
 * Turns a per-item key lambda into a per-index one over a list.
 */
package com.mivatix.hulu.ui.employer

internal class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
