/*
 * Builds the per-index content block for a lazy list of job postings. For each index it looks up
 * the job and puts a padded JobItemCard in a Box. The card is marked saved when favorites contains
 * the job id, and the save and detail callbacks receive that id.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.components.JobItemCard
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The lambda reads items[index], so the index must be below items.size or it throws
 * IndexOutOfBoundsException. It uses the lists passed when it was built.
 */
internal fun CategoryJobsItemContentLambda(
    items: List<JobPosting>,
    copy: AppCopy,
    language: AppLanguage,
    favorites: List<String>,
    onToggleSave: (String) -> Unit,
    analytics: FirebaseAnalytics,
    onOpenDetail: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit =
    { index: Int ->
        val job = items[index]
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
            // onClick logs analytics before opening the detail (index 2 is logged as position 3).
            // onOpenDetail opens the detail without logging.
            JobItemCard(
                job = job,
                copy = copy,
                language = language,
                isSaved = favorites.contains(job.id),
                onToggleSave = { onToggleSave(job.id) },
                onClick = {
                    // Positions are reported 1-based.
                    AnalyticsTracker.logJobItemClick(analytics, job.id, index + 1)
                    onOpenDetail(job.id)
                },
                onOpenDetail = { onOpenDetail(job.id) },
            )
        }
    }
