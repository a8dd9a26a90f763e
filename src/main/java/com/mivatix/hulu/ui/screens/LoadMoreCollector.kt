/*
 * Gates a Boolean signal on paging state and forwards a result downstream for every upstream
 * value, whether true or false.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val downstream: FlowCollector<Boolean>,
    private val latestNextCursor: State<String?>,
    private val latestIsRefreshing: State<Boolean>,
    private val latestIsLoadingMore: State<Boolean>
) : FlowCollector<Boolean> {
    // Emits true only when another page exists and no load is in progress.
    override suspend fun emit(value: Boolean) {
        // The states are read at each emission, not at construction. A blank cursor such as "  "
        // counts as having no next page.
        val canLoadMore = value &&
            !latestNextCursor.value.isNullOrBlank() &&
            !latestIsRefreshing.value &&
            !latestIsLoadingMore.value
        downstream.emit(canLoadMore)
    }
}
