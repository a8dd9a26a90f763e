/*
 * Gives callers a suspend entry point for fetching the next page of an employer's posted jobs and
 * passes every list, paging, loading and status state straight to loadMoreEmployerPostedJobs. All
 * shared state lives in the caller's Compose state holders, and this wrapper holds none of its
 * own.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivatix.hulu.ui.employer.EmployerPostedJob

/**
 * Adds no logic: the same nine arguments reach the worker unchanged. Because it is suspend, it
 * must be called from a coroutine.
 */
internal suspend fun loadNextEmployerPostedJobsPage(
    isEmployerPostedJobsLoadingState: MutableState<Boolean>,
    isEmployerPostedJobsLoadingMoreState: MutableState<Boolean>,
    employerPostedJobsHasMoreState: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
    employerPostedJobsStatusState: MutableState<String>,
    employerPostedJobsCurrentPageState: MutableState<Int>,
    employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    employerEs: EmployerStrings
) {
    // Arguments are bound by name, so reordering either parameter list cannot swap the two Boolean
    // loading flags.
    loadMoreEmployerPostedJobs(
        isEmployerPostedJobsLoadingState = isEmployerPostedJobsLoadingState,
        isEmployerPostedJobsLoadingMoreState = isEmployerPostedJobsLoadingMoreState,
        employerPostedJobsHasMoreState = employerPostedJobsHasMoreState,
        context = context,
        language = language,
        employerPostedJobsStatusState = employerPostedJobsStatusState,
        employerPostedJobsCurrentPageState = employerPostedJobsCurrentPageState,
        employerPostedJobs = employerPostedJobs,
        employerEs = employerEs
    )
}
