/*
 * Reloads posted jobs for a status chosen by the caller rather than the one already held in state.
 * It does no session check and forwards everything to refreshEmployerPostedJobs.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivatix.hulu.ui.employer.EmployerPostedJob

internal suspend fun refreshEmployerPostedJobsWithStatus(
    status: String,
    employerPostedJobsStatusState: MutableState<String>,
    isEmployerPostedJobsLoadingState: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
    employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    employerPostedJobsCurrentPageState: MutableState<Int>,
    employerPostedJobsHasMoreState: MutableState<Boolean>,
    employerEs: EmployerStrings
) {
    // The status parameter becomes requestedStatus. This wrapper never writes it into
    // employerPostedJobsStatusState itself, so that state keeps its old value unless the callee
    // changes it.
    refreshEmployerPostedJobs(
        employerPostedJobsStatusState = employerPostedJobsStatusState,
        isEmployerPostedJobsLoadingState = isEmployerPostedJobsLoadingState,
        context = context,
        language = language,
        employerPostedJobs = employerPostedJobs,
        employerPostedJobsCurrentPageState = employerPostedJobsCurrentPageState,
        employerPostedJobsHasMoreState = employerPostedJobsHasMoreState,
        employerEs = employerEs,
        requestedStatus = status
    )
}
