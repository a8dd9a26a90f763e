/*
 * Wraps a Boolean flow so each value is combined with the current can-load-more and loading flags
 * before reaching the collector, building a fresh MapFlowCollector for every collection.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapFlow(
    private val upstream: Flow<Boolean>,
    private val latestCanLoadMore: State<Boolean>,
    private val latestIsInitialLoading: State<Boolean>,
    private val latestIsLoadingMore: State<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            MapFlowCollector(
                collector,
                latestCanLoadMore,
                latestIsInitialLoading,
                latestIsLoadingMore,
            ),
        )
    }
}
