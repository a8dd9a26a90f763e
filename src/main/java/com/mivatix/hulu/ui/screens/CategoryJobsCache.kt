package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

/**
 * File-private; data class equality and copy() cover all three fields.
 */
private data class CategoryJobsCache(
    val jobs: List<JobPosting>,
    val nextCursor: String?,
    val lastRequestedCursor: String?
)
