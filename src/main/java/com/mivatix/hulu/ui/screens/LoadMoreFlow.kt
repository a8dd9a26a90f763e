/*
 * Maps a Boolean source flow to load-more eligibility by wrapping each collector in
 * LoadMoreCollector, which checks the live cursor, refresh and loading states.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreFlow(
    private val source: Flow<Boolean>,
    private val latestNextCursor: State<String?>,
    private val latestIsRefreshing: State<Boolean>,
    private val latestIsLoadingMore: State<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect collects the source again with a new LoadMoreCollector.
        source.collect(LoadMoreCollector(collector, latestNextCursor, latestIsRefreshing, latestIsLoadingMore))
    }
}
