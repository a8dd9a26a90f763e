/*
 * Returns null as every index's content type, though items[index] still bounds-checks the index.
 */
package com.mivatix.hulu.ui.screens

internal class ItemsIndexedContentTypeFunction(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
