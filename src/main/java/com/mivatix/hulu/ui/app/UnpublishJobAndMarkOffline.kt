/*
 * Takes a posted job offline through the employer API. Only after the server call succeeds does it
 * log an analytics event, patch the local list so that job shows as Offline, and refresh the
 * posted-jobs badge. A failure shows a toast and leaves the list and badge unchanged.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.employer.EmployerJobStatus
import com.mivatix.hulu.ui.employer.EmployerPostedJob
import com.google.firebase.analytics.FirebaseAnalytics

internal suspend fun unpublishJobAndMarkOffline(
    context: Context,
    language: AppLanguage,
    job: EmployerPostedJob,
    analytics: FirebaseAnalytics,
    strings: EmployerStrings,
    postedJobs: SnapshotStateList<EmployerPostedJob>,
    postedJobsStatus: MutableState<String>,
    postedJobsBadge: MutableState<Int>,
) {
    // Exceptions from the unpublish call go to onFailure, so none of the local updates below run.
    runCatching { EmployerApi.unpublishJob(context, language, job.id) }
        .onSuccess {
        AnalyticsTracker.logEmployerJobOffline(analytics, job.id)
        // The job's id is passed with a transform that swaps the entry for its offline copy.
        patchEmployerPostedJob(postedJobs, postedJobsStatus, job.id) {
            it.offlineCopy()
        }
        refreshEmployerBadge(context, language, postedJobsBadge)
    }.onFailure {
        // The exception's message is preferred; otherwise the offline-failed string is shown.
        showAppToast(context, it.message ?: strings.offlineFailed)
    }
}

/**
 * Only the status changes (the card labels it); the copy keeps every other field.
 */
private fun EmployerPostedJob.offlineCopy(): EmployerPostedJob =
    copy(status = EmployerJobStatus.Offline)
