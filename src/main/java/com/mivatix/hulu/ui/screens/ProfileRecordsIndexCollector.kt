package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class ProfileRecordsIndexCollector(
    private val collector: FlowCollector<Boolean>,
    private val listState: LazyListState,
) : FlowCollector<Int> {
    /**
     * Value is the last visible index. For example, with 20 items, index 17 or more gives true.
     */
    override suspend fun emit(value: Int) {
        val lastVisibleIndex = value
        val totalItemCount = listState.layoutInfo.totalItemsCount
        // True once the index reaches the last three items of a non-empty list.
        collector.emit(totalItemCount > 0 && lastVisibleIndex >= totalItemCount - 3)
    }
}
