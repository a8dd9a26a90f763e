/*
 * Filters a Boolean flow to its true values by wrapping each collector in InteractionTrueCollector
 * at collection time.
 */
package com.mivatix.hulu.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InteractionTrueFlow(
    private val source: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(InteractionTrueCollector(collector))
    }
}
