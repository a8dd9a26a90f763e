/*
 * Runs a non-resetting loadJobs call each time the flow it collects emits. Cities, tags,
 * signature, language, analytics, copy and the label map are fixed when the collector is built, so
 * a change to any of them needs a new collector. The MutableState fields are shared with the
 * caller and passed straight to loadJobs, so paging, refresh and list state stay in step with the
 * screen.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.JobPosting
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.FlowCollector

/**
 * Parameter names differ from the loadJobs names: for example, lastRequestedCursor is passed as
 * lastRequestedNextCursorState and hasInitialLoadCompleted as initialLoadCompletedState, so match
 * them through the mapping in emit.
 */
internal class JobsLoadCollector(
    private val context: Context,
    private val language: AppLanguage,
    private val selectedCityIds: Set<String>,
    private val effectiveJobPositionTags: Set<String>,
    private val jobsSignature: String,
    private val analytics: FirebaseAnalytics,
    private val coreCopy: CoreFallbackCopy,
    private val isRefreshing: MutableState<Boolean>,
    private val hasInteractedWithList: MutableState<Boolean>,
    private val lastRequestedCursor: MutableState<String?>,
    private val isLoadingMore: MutableState<Boolean>,
    private val nextCursor: MutableState<String?>,
    private val jobs: MutableState<List<JobPosting>>,
    private val jobPositionCodeLabelMap: Map<String, String>,
    private val hasInitialLoadCompleted: MutableState<Boolean>
) : FlowCollector<Boolean> {
    /**
     * The emitted value is ignored: the trigger upstream passes only true, and each emission runs a
     * load-more loadJobs call (reset = false) with the captured state.
     */
    override suspend fun emit(value: Boolean) = loadJobs(
        context = context,
        language = language,
        selectedCityIds = selectedCityIds,
        effectiveJobPositionTags = effectiveJobPositionTags,
        jobsSignature = jobsSignature,
        analytics = analytics,
        coreCopy = coreCopy,
        isRefreshingState = isRefreshing,
        hasUserInteractedWithListState = hasInteractedWithList,
        lastRequestedNextCursorState = lastRequestedCursor,
        isLoadingMoreState = isLoadingMore,
        nextCursorState = nextCursor,
        jobsState = jobs,
        jobPositionCodeLabelMap = jobPositionCodeLabelMap,
        initialLoadCompletedState = hasInitialLoadCompleted,
        reset = false
    )
}
