/*
 * Puts a posted-jobs reload behind a session check. It reads the session and the selected status
 * from shared Compose state and leaves the reload itself to refreshEmployerPostedJobs.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.ui.employer.EmployerPostedJob

// Reloads the posted jobs with the currently selected status, only for a signed-in session.
internal suspend fun refreshEmployerPostedJobsIfAuthenticated(
    authSessionState: MutableState<AuthSession>,
    employerPostedJobsStatusState: MutableState<String>,
    isEmployerPostedJobsLoadingState: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
    employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    employerPostedJobsCurrentPageState: MutableState<Int>,
    employerPostedJobsHasMoreState: MutableState<Boolean>,
    employerEs: EmployerStrings
) {
    // The session is read once per call. If it is not authenticated, the function returns without
    // touching any loading, page or list state.
    if (authSessionState.value.isAuthenticated) {
        // Captured here and passed as requestedStatus next to the state it came from, so the
        // callee gets the status as it stood at this moment.
        val requestedStatus = employerPostedJobsStatusState.value
        refreshEmployerPostedJobs(
            employerPostedJobsStatusState = employerPostedJobsStatusState,
            isEmployerPostedJobsLoadingState = isEmployerPostedJobsLoadingState,
            context = context,
            language = language,
            employerPostedJobs = employerPostedJobs,
            employerPostedJobsCurrentPageState = employerPostedJobsCurrentPageState,
            employerPostedJobsHasMoreState = employerPostedJobsHasMoreState,
            employerEs = employerEs,
            requestedStatus = requestedStatus
        )
    }
}
