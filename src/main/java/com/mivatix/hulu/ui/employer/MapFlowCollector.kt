package com.mivatix.hulu.ui.employer

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class MapFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val latestCanLoadMore: State<Boolean>,
    private val latestIsInitialLoading: State<Boolean>,
    private val latestIsLoadingMore: State<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * The three states are read at each emission, so the gate uses their current values, not those
     * from when collection began.
     */
    override suspend fun emit(value: Boolean) {
        // True only when more items may be loaded and no load is in progress.
        collector.emit(
            value &&
                latestCanLoadMore.value &&
                latestIsInitialLoading.value.not() &&
                latestIsLoadingMore.value.not(),
        )
    }
}
