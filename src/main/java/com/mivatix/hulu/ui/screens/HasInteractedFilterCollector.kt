/*
 * Forwards only true values to the wrapped collector and drops every false emission.
 */
package com.mivatix.hulu.ui.screens

class HasInteractedFilterCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
