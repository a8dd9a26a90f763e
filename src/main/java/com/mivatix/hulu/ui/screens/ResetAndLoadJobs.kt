/*
 * Restarts the job list from the top by scrolling to the first item and then running loadJobs with
 * reset set to true. The filters, language, signature, copy and every list state holder are passed
 * through unchanged. Because the MutableState holders belong to the caller, whatever loadJobs
 * writes into them is seen by the screen that owns them.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.JobPosting
import com.google.firebase.analytics.FirebaseAnalytics

internal suspend fun resetAndLoadJobs(
    listState: LazyListState,
    context: Context,
    language: AppLanguage,
    selectedCityIds: Set<String>,
    effectiveJobPositionTags: Set<String>,
    jobsSignature: String,
    analytics: FirebaseAnalytics,
    copy: CoreFallbackCopy,
    isRefreshing: MutableState<Boolean>,
    hasInteractedWithList: MutableState<Boolean>,
    lastRequestedCursor: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<String?>,
    jobs: MutableState<List<JobPosting>>,
    jobPositionCodeLabelMap: Map<String, String>,
    hasInitialLoadCompleted: MutableState<Boolean>
) {
    // scrollToItem suspends until the jump finishes, so the list is already at the top before the
    // reset load begins.
    listState.scrollToItem(0)
    // Several names differ from loadJobs' own parameters: copy becomes coreCopy and
    // hasInteractedWithList becomes hasUserInteractedWithListState. Match by name when editing.
    loadJobs(
        context = context,
        language = language,
        selectedCityIds = selectedCityIds,
        effectiveJobPositionTags = effectiveJobPositionTags,
        jobsSignature = jobsSignature,
        analytics = analytics,
        coreCopy = copy,
        isRefreshingState = isRefreshing,
        hasUserInteractedWithListState = hasInteractedWithList,
        lastRequestedNextCursorState = lastRequestedCursor,
        isLoadingMoreState = isLoadingMore,
        nextCursorState = nextCursor,
        jobsState = jobs,
        jobPositionCodeLabelMap = jobPositionCodeLabelMap,
        initialLoadCompletedState = hasInitialLoadCompleted,
        reset = true
    )
}
