package com.mivatix.hulu.ui.screens

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.core.jobs.ListJdsParams
import com.mivatix.hulu.core.jobs.toJobPosting
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun scrollFraction(viewportHeightPx: Float, listState: LazyListState): Float {
    // A viewport of zero or less counts as fully scrolled, which avoids dividing by zero.
    if (viewportHeightPx <= 0f) return 1f
    val distance = if (listState.firstVisibleItemIndex > 0) {
        viewportHeightPx
    } else {
        listState.firstVisibleItemScrollOffset.toFloat()
    }
    // For example, an offset of 150 in a 300 px viewport gives 0.5, and any item past the first
    // gives 1.
    return (distance / viewportHeightPx).coerceIn(0f, 1f)
}

// Replaces job type codes with their localized labels, dropping codes without a label.
private fun remapJobTags(
    l10n: Map<String, String>,
    job: JobPosting,
): JobPosting {
    if (job.jobTypeCodes.isEmpty()) return job
    val mapped = job.jobTypeCodes.mapNotNull { code ->
        val key = code.trim()
        if (key.isEmpty()) {
            null
        } else {
            l10n[key]?.takeIf { it.isNotBlank() }
        }
    }
    // Several codes can map to the same label, so labels are de-duplicated.
    return job.copy(jobTypeCodes = mapped.distinct())
}

internal suspend fun loadJobs(
    context: Context,
    language: AppLanguage,
    jobTypeCodes: Set<String>,
    locationCodes: Set<String>,
    jobsApiCacheKey: String,
    analytics: FirebaseAnalytics,
    jobsCopy: CoreFallbackCopy,
    isLoading: MutableState<Boolean>,
    isEndReached: MutableState<Boolean>,
    lastQueryCursor: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<String?>,
    jobs: MutableState<List<JobPosting>>,
    l10n: Map<String, String>,
    listBusy: MutableState<Boolean>,
    refresh: Boolean,
) {
    val loadStart = SystemClock.elapsedRealtime()
    if (refresh) {
        isLoading.value = true
        isEndReached.value = false
        lastQueryCursor.value = null
    } else {
        if (isLoading.value || isLoadingMore.value) return
        if (nextCursor.value.isNullOrBlank()) return
        val cursor = nextCursor.value
        // The same cursor is never requested twice in a row. The failure path clears
        // lastQueryCursor so a retry of that page is allowed.
        if (cursor.isNullOrBlank() ||
            cursor == lastQueryCursor.value
        ) {
            return
        }
        lastQueryCursor.value = cursor
        isLoadingMore.value = true
    }
    val cursorForRequest = if (refresh) null else nextCursor.value
    try {
        // An empty set is sent as null rather than as an empty string.
        val jt = jobTypeCodes.takeIf { it.isNotEmpty() }?.joinToString(",")
        val loc = locationCodes.takeIf { it.isNotEmpty() }?.joinToString(",")
        val data = JobsApi.listJds(
            context = context,
            language = language,
            params = ListJdsParams(
                jobTypeCodes = jt,
                locationCodes = loc,
                cursor = cursorForRequest,
                pageSize = 20,
            ),
        )
        val current = jobs.value
        val loaded = data.list.map { remapJobTags(l10n, it.toJobPosting(language)) }
        val merged = if (refresh) {
            loaded
        } else {
            // For a next page, rows whose id is already in the list are dropped, and existing rows
            // keep their order.
            current + loaded.filter { row -> current.none { it.id == row.id } }
        }
        jobs.value = merged
        // A blank next cursor, or one equal to the cursor just sent, becomes null. This stops
        // paging instead of requesting the same page forever.
        nextCursor.value = data.nextCursor?.takeIf {
            it.isNotBlank() && it != cursorForRequest
        }
        JobsScreenMemory.save(
            key = jobsApiCacheKey,
            jobs = jobs.value,
            cursor = nextCursor.value,
            lastQueryCursor = lastQueryCursor.value,
        )
        AnalyticsTracker.logApiListLoad(
            analytics = analytics,
            durationMs = SystemClock.elapsedRealtime() - loadStart,
            success = true,
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch so a cancelled load is not logged as a
        // failure and no error toast is shown.
        throw e
    } catch (e: Throwable) {
        AnalyticsTracker.logApiListLoad(
            analytics = analytics,
            durationMs = SystemClock.elapsedRealtime() - loadStart,
            success = false,
        )
        // Clearing lastQueryCursor after a failed next page lets the next scroll request that
        // cursor again.
        if (!refresh) lastQueryCursor.value = null
        showAppToast(context, e.message ?: jobsCopy.jobsLoadFailed)
        if (refresh) {
            // A failed refresh leaves an empty list and no cursor, and saves that same state to
            // memory.
            jobs.value = emptyList()
            nextCursor.value = null
            JobsScreenMemory.save(
                key = jobsApiCacheKey,
                jobs = jobs.value,
                cursor = nextCursor.value,
                lastQueryCursor = lastQueryCursor.value,
            )
        }
    } finally {
        if (refresh) {
            listBusy.value = true
            isLoading.value = false
        } else {
            isLoadingMore.value = false
        }
    }
}

internal fun launchJobsLoad(
    scope: CoroutineScope,
    listState: LazyListState,
    context: Context,
    language: AppLanguage,
    jobTypeCodes: Set<String>,
    locationCodes: Set<String>,
    jobsApiCacheKey: String,
    analytics: FirebaseAnalytics,
    jobsCopy: CoreFallbackCopy,
    isLoading: MutableState<Boolean>,
    isEndReached: MutableState<Boolean>,
    lastQueryCursor: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<String?>,
    jobs: MutableState<List<JobPosting>>,
    l10n: Map<String, String>,
    listBusy: MutableState<Boolean>,
) {
    scope.launch {
        // The list scrolls back to the top before the refreshed first page replaces it.
        listState.scrollToItem(0)
        loadJobs(
            context = context,
            language = language,
            jobTypeCodes = jobTypeCodes,
            locationCodes = locationCodes,
            jobsApiCacheKey = jobsApiCacheKey,
            analytics = analytics,
            jobsCopy = jobsCopy,
            isLoading = isLoading,
            isEndReached = isEndReached,
            lastQueryCursor = lastQueryCursor,
            isLoadingMore = isLoadingMore,
            nextCursor = nextCursor,
            jobs = jobs,
            l10n = l10n,
            listBusy = listBusy,
            refresh = true,
        )
    }
}
