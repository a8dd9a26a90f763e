/*
 * Filters an upstream Boolean flow down to its true values by collecting it through a
 * LoadMoreFilterCollector.
 */
package com.mivatix.hulu.ui.screens

import kotlinx.coroutines.flow.Flow

class LoadMoreFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    ) {
        upstream.collect(LoadMoreFilterCollector(collector))
    }
}
