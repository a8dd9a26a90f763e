/*
 * Adapts a per-item content-type function into an index-based lookup by reading items[index]
 * first.
 */
package com.mivatix.hulu.ui.employer

class MessagesTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
