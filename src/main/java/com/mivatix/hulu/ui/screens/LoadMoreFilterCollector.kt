/*
 * Passes only true values on to the downstream collector and silently drops false ones.
 */
package com.mivatix.hulu.ui.screens

class LoadMoreFilterCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
