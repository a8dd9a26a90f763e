/*
 * Draws the recommended job card for one lazy list slot. On click it first logs an analytics event
 * with the job id and the card's position, then passes the job id to onOpenDetail.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting

class RecommendedJobsItem(
    private val items: List<JobPosting>,
    private val language: AppLanguage,
    private val analytics: com.google.firebase.analytics.FirebaseAnalytics,
    private val onOpenDetail: (String) -> Unit,
    private val recommendedJobs: androidx.compose.runtime.MutableState<List<JobPosting>>
) {
    @Composable
    operator fun invoke(
        lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int
    ) {
        // The index must be valid for items; a bad index throws here, before any card is drawn.
        val job = items[index]
        // The divider check uses the last index of recommendedJobs: with three jobs, cards 0 and 1
        // show a divider and card 2 does not.
        RecommendedJobCard(
            job = job,
            language = language,
            onOpenDetail = remember(analytics, job, index, onOpenDetail) {
                {
                    // Rank is the zero-based index, so the first card logs rank 0.
                    AnalyticsTracker.logAiBotJobClick(
                        analytics = analytics,
                        jobId = job.id,
                        rank = index
                    )
                    onOpenDetail(job.id)
                }
            },
            // Every card except the last one gets a divider.
            showDivider = index < recommendedJobs.value.lastIndex
        )
    }
}
