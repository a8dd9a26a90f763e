/*
 * Wraps a Boolean flow so collectors receive only its true values, dropping every false.
 */
package com.mivatix.hulu.ui.employer

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilterFlowCollector(collector))
    }
}
