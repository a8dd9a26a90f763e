/*
 * Drives the employer's paged list of posted jobs, filtered by a status string.
 * refreshEmployerPostedJobs writes the requested status and loads page 1, and
 * loadMoreEmployerPostedJobs appends the following page. After its request returns, each checks
 * the status state and drops the reply if the filter changed meanwhile. patchEmployerPostedJob
 * edits or removes one listed job locally, applying the same status filter, and
 * toEmployerPostedJob maps server items to card models. The caller owns the list, page number,
 * has-more flag and both loading flags.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.core.employer.EmployerPostedJobItem
import com.mivatix.hulu.core.jobs.formatPublishedAtLabel
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.employer.EmployerJobStatus
import com.mivatix.hulu.ui.employer.EmployerPostedJob
import kotlin.coroutines.cancellation.CancellationException

/**
 * Both the first-page load and load-more use this size, so page numbers line up between them.
 */
private const val EMPLOYER_POSTED_JOBS_PAGE_SIZE = 20

/**
 * Loads the first page of my posted jobs for [requestedStatus] ("" for all), which becomes the
 * selected status. A reply for a status that is no longer selected is dropped.
 */
internal suspend fun refreshEmployerPostedJobs(
    employerPostedJobsStatusState: MutableState<String>,
    isEmployerPostedJobsLoadingState: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
    employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    employerPostedJobsCurrentPageState: MutableState<Int>,
    employerPostedJobsHasMoreState: MutableState<Boolean>,
    employerEs: EmployerStrings,
    requestedStatus: String,
) {
    // The status is written before the request, so a later refresh with another status makes this
    // call's checks fail.
    employerPostedJobsStatusState.value = requestedStatus
    isEmployerPostedJobsLoadingState.value = true
    try {
        val page = EmployerApi.listMyPostedJobs(
            context = context,
            language = language,
            status = requestedStatus,
            current = 1,
            pageSize = EMPLOYER_POSTED_JOBS_PAGE_SIZE,
        )
        // Stale replies are dropped. If "published" is requested and then "closed" before the
        // first reply arrives, the "published" reply returns here and leaves the list and the
        // loading flag alone.
        if (employerPostedJobsStatusState.value != requestedStatus) return
        employerPostedJobs.clear()
        employerPostedJobs.addAll(page.list.map { it.toEmployerPostedJob(language) })
        employerPostedJobsCurrentPageState.value = page.current
        // More pages remain while fewer jobs are listed than the server total: 20 listed out of 45
        // gives true.
        employerPostedJobsHasMoreState.value = employerPostedJobs.size < page.total
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The server's message is preferred, with the localized load-failed text as the fallback.
        context.showAppToast(e.message ?: employerEs.loadFailed)
    } finally {
        // Only the call whose status is still selected clears the spinner, so a newer refresh's
        // loading state is not cut short.
        if (employerPostedJobsStatusState.value == requestedStatus) isEmployerPostedJobsLoadingState.value = false
    }
}

/**
 * Appends the next page for the selected status; does nothing while a load runs or when every job
 * is listed. Jobs already listed are skipped.
 */
internal suspend fun loadMoreEmployerPostedJobs(
    isEmployerPostedJobsLoadingState: MutableState<Boolean>,
    isEmployerPostedJobsLoadingMoreState: MutableState<Boolean>,
    employerPostedJobsHasMoreState: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
    employerPostedJobsStatusState: MutableState<String>,
    employerPostedJobsCurrentPageState: MutableState<Int>,
    employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    employerEs: EmployerStrings,
) {
    // This skips while a refresh or another load-more runs, so the page number cannot be advanced
    // twice for one page.
    if (isEmployerPostedJobsLoadingState.value || isEmployerPostedJobsLoadingMoreState.value) return
    if (!employerPostedJobsHasMoreState.value) return
    // The status is captured now so the reply can be checked against any change made while the
    // request was out.
    val status = employerPostedJobsStatusState.value
    isEmployerPostedJobsLoadingMoreState.value = true
    try {
        // Requests the page after the last one stored.
        val page = EmployerApi.listMyPostedJobs(
            context = context,
            language = language,
            status = status,
            current = employerPostedJobsCurrentPageState.value + 1,
            pageSize = EMPLOYER_POSTED_JOBS_PAGE_SIZE,
        )
        if (employerPostedJobsStatusState.value != status) return
        // Jobs can shift between pages when new ones are posted, so a job already shown may come
        // back on the next page. Those are filtered out by id.
        val listedIds = employerPostedJobs.mapTo(HashSet()) { it.id }
        employerPostedJobs.addAll(page.list.filterNot { it.id in listedIds }.map { it.toEmployerPostedJob(language) })
        employerPostedJobsCurrentPageState.value = page.current
        // An empty page ends paging even when the count is still below the total, so a total the
        // server never fills cannot trigger endless loads.
        employerPostedJobsHasMoreState.value = page.list.isNotEmpty() && employerPostedJobs.size < page.total
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        context.showAppToast(e.message ?: employerEs.loadFailed)
    } finally {
        // The load-more flag always clears, even after a stale reply returns early.
        isEmployerPostedJobsLoadingMoreState.value = false
    }
}

/**
 * Replaces the listed job [jobId] by [transform]'s result; null, or a status the selected status
 * chip doesn't show, takes it off the list.
 */
internal fun patchEmployerPostedJob(
    employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    employerPostedJobsStatus: MutableState<String>,
    jobId: String,
    transform: (EmployerPostedJob) -> EmployerPostedJob?,
) {
    // Only the first job with this id is patched; a job that is not listed is left untouched.
    val index = employerPostedJobs.indexOfFirst { it.id == jobId }
    if (index < 0) return
    val patched = transform(employerPostedJobs[index])
    // On the "reviewing" chip, a job transformed to Published is removed. On the "" (all) chip,
    // any non-null result is kept.
    if (patched == null || !patched.status.isListedUnder(employerPostedJobsStatus.value)) {
        employerPostedJobs.removeAt(index)
    } else {
        employerPostedJobs[index] = patched
    }
}

/** The statuses each status chip lists (MyPostedJobsScreen's "published", "reviewing", "closed"). */
private fun EmployerJobStatus.isListedUnder(status: String): Boolean = when (status) {
    "published" -> this == EmployerJobStatus.Published
    "reviewing" -> this == EmployerJobStatus.Pending
    "closed" -> this == EmployerJobStatus.Rejected || this == EmployerJobStatus.Offline
    else -> true
}

/** Sets the Profile entry's count to the number of jobs I posted; a failed read keeps the last count. */
internal suspend fun refreshEmployerBadge(
    context: Context,
    language: AppLanguage,
    employerPostedJobsBadge: MutableState<Int>,
) {
    // Any failure leaves the badge unchanged, with no toast.
    runCatching { EmployerApi.getMyPublishedCounts(context, language) }
        .onSuccess { employerPostedJobsBadge.value = it.postedJdCount }
}

/** The card's model of a posted job; the list reply carries no salary or city, so those stay blank. */
internal fun EmployerPostedJobItem.toEmployerPostedJob(language: AppLanguage): EmployerPostedJob =
    EmployerPostedJob(
        id = id,
        title = title,
        status = when (status) {
            "published" -> EmployerJobStatus.Published
            "rejected" -> EmployerJobStatus.Rejected
            "offline", "closed" -> EmployerJobStatus.Offline
            else -> EmployerJobStatus.Pending
        },
        cityTag = "",
        salaryLine = "",
        detailLine = "",
        contacted = contactedCount,
        viewed = viewedCount,
        favorited = favoritedCount,
        updatedLabel = formatPublishedAtLabel(updatedAt, language),
    )
