/*
 * Boolean flow that passes each source value through MappingCollector, which combines it with the
 * three given State values.
 */
package com.mivatix.hulu.ui.employer

import kotlinx.coroutines.flow.Flow

private class MappedFlow(
        private val source: Flow<Boolean>,
        private val latestJobsSize: androidx.compose.runtime.State<Int>,
        private val latestIsLoading: androidx.compose.runtime.State<Boolean>,
        private val latestIsLoadingMore: androidx.compose.runtime.State<Boolean>
) : Flow<Boolean> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // The States are read on each emitted value, so each result reflects their values at that
        // moment.
        source.collect(
                MappingCollector(collector, latestJobsSize, latestIsLoading, latestIsLoadingMore)
        )
    }
}
