/*
 * Function object that maps a list index to the key of that item.
 */
package com.mivatix.hulu.ui.employer

internal class KeyedItemAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
