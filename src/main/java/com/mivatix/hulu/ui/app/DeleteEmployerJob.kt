package com.mivatix.hulu.ui.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.employer.EmployerPostedJob
import com.google.firebase.analytics.FirebaseAnalytics

internal suspend fun deleteEmployerJob(
    context: Context,
    language: AppLanguage,
    job: EmployerPostedJob,
    analytics: FirebaseAnalytics,
    employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    employerPostedJobsStatus: MutableState<String>,
    employerPostedJobsBadge: MutableState<Int>,
    employerEs: EmployerStrings
) {
    // The list, badge and analytics change only after the server delete succeeds. Any thrown error
    // shows a toast instead, using deleteFailed when the error carries no message.
    runCatching { EmployerApi.deleteJob(context, language, job.id) }
        .onSuccess {
            AnalyticsTracker.logEmployerJobDelete(analytics, job.id)
            // The patch lambda yields null for this job id.
            patchEmployerPostedJob(employerPostedJobs, employerPostedJobsStatus, job.id) { null }
            refreshEmployerBadge(context, language, employerPostedJobsBadge)
        }
        .onFailure { deleteError ->
            context.showAppToast(deleteError.message ?: employerEs.deleteFailed)
        }
}
