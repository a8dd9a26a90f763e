/*
 * Reacts to every Boolean emission, without checking its value, by requesting a further page of
 * records through loadRecords with reset set to false. The guard reads the latest* State
 * snapshots. The MutableState holders for the cursor, loading flags, selected tab and records list
 * are passed to loadRecords unchanged.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mivatix.hulu.core.jobs.JdInteractionRecord
import com.mivatix.hulu.ui.app.AppLanguage
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileRecordsLoadMoreCollector(
    private val latestIsInitialLoading: State<Boolean>,
    private val latestIsLoadingMore: State<Boolean>,
    private val latestNextCursor: State<String?>,
    private val context: Context,
    private val language: AppLanguage,
    private val nextCursor: MutableState<String?>,
    private val isInitialLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val selectedTab: MutableState<String>,
    private val jobPositionCodeLabelMap: Map<String, String>,
    private val records: MutableState<List<JdInteractionRecord>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Skips the request while an initial load or a paged load is running, or when the latest
        // cursor is null or blank.
        if (!latestIsInitialLoading.value &&
            !latestIsLoadingMore.value &&
            !latestNextCursor.value.isNullOrBlank()
        ) {
            loadRecords(
                context = context,
                language = language,
                nextCursor = nextCursor,
                isInitialLoading = isInitialLoading,
                isLoadingMore = isLoadingMore,
                selectedTab = selectedTab,
                jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                records = records,
                reset = false,
            )
        }
    }
}
