/*
 * Click handler that first logs a job-item click with the job id and a 1-based position, then
 * forwards the same id to onOpenDetail. For example, index 0 is logged as position 1.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.ui.app.JobPosting
import com.google.firebase.analytics.FirebaseAnalytics

internal class OpenDetailWithAnalytics(
    private val analytics: FirebaseAnalytics,
    private val job: JobPosting,
    private val index: Int,
    private val onOpenDetail: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Analytics positions are 1-based
        AnalyticsTracker.logJobItemClick(
            analytics,
            job.id,
            index + 1
        )
        // Navigation runs only after the logging call returns, so a throw from it skips opening
        // the detail.
        onOpenDetail(job.id)
    }
}
