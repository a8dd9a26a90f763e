package com.mivatix.hulu.ui.screens

import androidx.compose.runtime.State

class LoadMoreMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val latestNextCursor: State<String?>,
    private val latestIsRefreshing: State<Boolean>,
    private val latestIsLoadingMore: State<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    /**
     * The State holders are read at each emission, so the check uses current values.
     */
    override suspend fun emit(value: Boolean) {
        // Another page is only requested when a cursor exists and no load is running.
        val shouldEmitLoadMore = value &&
            !latestNextCursor.value.isNullOrBlank() &&
            !latestIsRefreshing.value &&
            !latestIsLoadingMore.value
        // False is forwarded rather than dropped; filtering happens downstream.
        collector.emit(shouldEmitLoadMore)
    }
}
