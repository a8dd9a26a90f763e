/*
 * In-memory cache of job lists and their two paging cursors, keyed by a signature string. save
 * replaces any entry with the same signature, and get returns null when the signature is unknown.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

internal object CategoryJobsScreenMemory {
    private val cache = mutableMapOf<String, CategoryJobsCache>()

    fun get(signature: String): CategoryJobsCache? = cache[signature]

    fun save(signature: String, jobs: List<JobPosting>, nextCursor: String?, lastRequestedCursor: String?) {
        cache[signature] = CategoryJobsCache(
            jobs = jobs,
            nextCursor = nextCursor,
            lastRequestedCursor = lastRequestedCursor,
        )
    }
}
