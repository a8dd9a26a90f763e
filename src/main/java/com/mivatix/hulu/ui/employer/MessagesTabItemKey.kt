/*
 * Maps an index to the key of items[index]; out-of-range indexes throw.
 */
package com.mivatix.hulu.ui.employer

class MessagesTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
