/*
 * Brings a category job list back to its start and then runs loadJobs with forceRefresh set to
 * true. Every MutableState holder for refreshing, list interaction, paging cursors, load-more and
 * the job list is passed through to loadJobs unchanged, so this function keeps no state of its
 * own. The caller's Compose state is what loadJobs receives.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.JobPosting
import com.google.firebase.analytics.FirebaseAnalytics

// Scrolls back to the top of the list, then reloads the jobs from the first page.
internal suspend fun categoryJobsInitialLoad(
    listState: LazyListState,
    context: Context,
    language: AppLanguage,
    selectedCityIds: Set<String>,
    categoryFilterCodes: Set<String>,
    jobsSignature: String,
    analytics: FirebaseAnalytics,
    coreCopy: CoreFallbackCopy,
    isRefreshing: MutableState<Boolean>,
    hasInteractedWithList: MutableState<Boolean>,
    lastRequestedCursor: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<String?>,
    jobs: MutableState<List<JobPosting>>,
    jobPositionCodeLabelMap: Map<String, String>,
) {
    // scrollToItem suspends until the jump is applied, so the list already sits at item 0 with no
    // offset before loadJobs starts.
    listState.scrollToItem(index = 0, scrollOffset = 0)
    // forceRefresh is the only argument not taken from the parameters. coreCopy and isRefreshing
    // are passed under the names copy and isRefreshingList.
    loadJobs(
        context = context,
        language = language,
        selectedCityIds = selectedCityIds,
        categoryFilterCodes = categoryFilterCodes,
        jobsSignature = jobsSignature,
        analytics = analytics,
        copy = coreCopy,
        isRefreshingList = isRefreshing,
        hasInteractedWithList = hasInteractedWithList,
        lastRequestedCursor = lastRequestedCursor,
        isLoadingMore = isLoadingMore,
        nextCursor = nextCursor,
        jobs = jobs,
        jobPositionCodeLabelMap = jobPositionCodeLabelMap,
        forceRefresh = true,
    )
}
