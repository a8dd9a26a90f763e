package com.mivatix.hulu.ui.employer

internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
