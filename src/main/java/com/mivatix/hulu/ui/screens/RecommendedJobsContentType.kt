package com.mivatix.hulu.ui.screens

class RecommendedJobsContentType(
    private val items: List<*>
) : (Int) -> Any? {
    // The item is read for its index check only; no content type is given.
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException here.
        items[index]
        return null
    }
}
