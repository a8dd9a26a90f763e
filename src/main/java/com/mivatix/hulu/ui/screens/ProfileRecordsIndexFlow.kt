/*
 * Maps each upstream last-visible index to a Boolean through ProfileRecordsIndexCollector, which
 * reads the list state's current item count on every emission.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileRecordsIndexFlow(
    private val upstream: Flow<Int>,
    private val listState: LazyListState,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ProfileRecordsIndexCollector(collector, listState))
    }
}
