/*
 * Builds a list item key by passing the index and that index's item to key.
 */
package com.mivatix.hulu.ui.screens

internal class ItemsIndexedKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
