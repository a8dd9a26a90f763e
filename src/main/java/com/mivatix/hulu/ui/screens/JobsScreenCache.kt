package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

/**
 * Cached snapshot used to restore the jobs list.
 */
internal data class JobsScreenCache(
    val jobs: List<JobPosting>,
    val nextCursor: String?,
    val lastRequestedCursor: String?,
)
