/*
 * Wraps a Boolean collector and forwards only true values, dropping every false emission.
 */
package com.mivatix.hulu.ui.screens

import kotlinx.coroutines.flow.FlowCollector

class ProfileRecordsFilterCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
