/*
 * Boolean flow that re-emits only its source's true values by collecting the source through a
 * filtering collector.
 */
package com.mivatix.hulu.ui.employer

import kotlinx.coroutines.flow.Flow

private class FilteredFlow(private val source: Flow<Boolean>) : Flow<Boolean> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect(FilteringCollector(collector))
    }
}
