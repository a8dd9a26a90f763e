/*
 * Forwards each emitted true value to the wrapped collector and silently discards false values.
 */
package com.mivatix.hulu.ui.employer

import kotlinx.coroutines.flow.FlowCollector

class FilterFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
