/*
 * Collects the upstream through ProfileRecordsFilterCollector, so downstream collectors receive
 * only the true values it emits.
 */
package com.mivatix.hulu.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileRecordsFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ProfileRecordsFilterCollector(collector))
    }
}
