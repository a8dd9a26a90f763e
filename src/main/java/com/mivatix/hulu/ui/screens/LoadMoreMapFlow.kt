/*
 * Maps each upstream Boolean through LoadMoreMapCollector into a load-more decision, and forwards
 * every result, so false still reaches the collector.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.Flow

class LoadMoreMapFlow(
    private val upstream: Flow<Boolean>,
    private val latestNextCursor: State<String?>,
    private val latestIsRefreshing: State<Boolean>,
    private val latestIsLoadingMore: State<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    ) {
        // The states are read at each emission rather than captured here, so, for example, a true
        // value with a blank cursor emits false.
        upstream.collect(
            LoadMoreMapCollector(
                collector = collector,
                latestNextCursor = latestNextCursor,
                latestIsRefreshing = latestIsRefreshing,
                latestIsLoadingMore = latestIsLoadingMore,
            ),
        )
    }
}
