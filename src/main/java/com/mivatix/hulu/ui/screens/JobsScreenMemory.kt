/*
 * Keeps loaded job lists and their paging cursors in memory, one entry per signature.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

internal object JobsScreenMemory {

    private val cache = mutableMapOf<String, JobsScreenCache>()

    fun get(signature: String): JobsScreenCache? = cache[signature]

    fun save(signature: String, jobs: List<JobPosting>, nextCursor: String?, lastRequestedCursor: String?) {
        // A repeated signature overwrites its earlier entry.
        cache[signature] = JobsScreenCache(jobs, nextCursor, lastRequestedCursor)
    }
}
