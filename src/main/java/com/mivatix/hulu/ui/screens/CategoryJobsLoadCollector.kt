/*
 * Turns each emission of a boolean flow into one loadJobs call with forceRefresh false. The filter
 * sets, language, signature and label map are fixed values captured at construction. The
 * MutableState objects are passed through as references, so whatever loadJobs writes to the
 * refresh and load-more flags, the cursors and the jobs list lands in the same states the caller
 * created and still holds. The collector keeps no state of its own between emissions.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.JobPosting
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Filters, language and signature are plain values fixed at construction, so loading with changed
 * filters needs a new collector.
 */
internal class CategoryJobsLoadCollector(
    private val context: Context,
    private val language: AppLanguage,
    private val selectedCityIds: Set<String>,
    private val categoryFilterCodes: Set<String>,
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
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    /**
     * emit suspends until loadJobs returns, so a plain collect handles one emission at a time: the
     * next value is not taken until the current load has finished, unless the upstream buffers or
     * conflates.
     */
    override suspend fun emit(value: Boolean) {
        // The emitted value is ignored: the filter upstream passes only true, and every emission
        // loads the next page (forceRefresh = false).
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
            forceRefresh = false,
        )
    }
}
