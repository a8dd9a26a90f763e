package com.mivatix.hulu.ui.employer

internal class ContentTypeAt(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Index must lie within items (an out-of-range index throws); contentType maps each item to its type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
