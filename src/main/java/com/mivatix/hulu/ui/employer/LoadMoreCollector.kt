/*
 * Turns each emission of a trigger flow into a request for the next page of messages, whatever
 * value arrives. List, loading flags, count and page state pass straight to loadMessages, and the
 * page is read through a State so every emission sees its latest value.
 */
package com.mivatix.hulu.ui.employer

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivatix.hulu.core.message.UserMessageItem
import com.mivatix.hulu.ui.app.AppLanguage
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val latestCurrentPage: State<Int>,
    private val list: SnapshotStateList<UserMessageItem>,
    private val context: Context,
    private val language: AppLanguage,
    private val isInitialLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val totalCount: MutableIntState,
    private val currentPage: MutableIntState,
    private val hasLoadedOnce: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * Example: page 0 gives 0 + 1 > 1, which is false, so nothing loads, while page 1 gives 2 > 1
     * and loads.
     */
    override suspend fun emit(value: Boolean) {
        // Only page further once the first page has been loaded.
        if (latestCurrentPage.value + 1 > 1) {
            loadMessages(list, context, language, isInitialLoading, isLoadingMore, totalCount, currentPage, hasLoadedOnce, false)
        }
    }
}
