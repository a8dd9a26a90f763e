package com.mivatix.hulu.ui.employer

private class ContentTypeAt(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Index must lie within items; contentType maps each item to its type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
