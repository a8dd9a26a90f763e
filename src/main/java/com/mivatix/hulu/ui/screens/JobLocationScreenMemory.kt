package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

/** In-memory handoff of the last opened [JobPosting] and its id. */
internal object JobLocationScreenMemory {
    /**
     * Nothing here keeps cachedJob and lastJobId in step, so write them together.
     */
    var cachedJob: JobPosting? = null
    var lastJobId: String? = null
}
