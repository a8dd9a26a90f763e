/*
 * Gives a non-null key for each index from the index and its item.
 */
package com.mivatix.hulu.ui.screens

class RecommendedJobsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
