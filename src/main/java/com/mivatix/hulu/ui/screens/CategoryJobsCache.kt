package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

/**
 * Data class equality and copy() cover all three fields.
 */
internal data class CategoryJobsCache(
    val jobs: List<JobPosting>,
    val nextCursor: String?,
    val lastRequestedCursor: String?
)
