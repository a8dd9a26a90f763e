/*
 * Adds one padded job card per posting to a lazy list, keyed by jobListKey so rows keep their
 * state when the list changes. Each row derives its saved flag from the favorite ids and wraps the
 * save, tracked-click and open-detail callbacks in remembered handler objects, so the card gets
 * the same instances across recompositions.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.components.JobItemCard
import com.google.firebase.analytics.FirebaseAnalytics

internal fun LazyListScope.JobsScreenItem(
    items: List<JobPosting>,
    copy: AppCopy,
    language: AppLanguage,
    favorites: List<String>,
    onToggleSave: (String) -> Unit,
    analytics: FirebaseAnalytics,
    onOpenDetail: (String) -> Unit
) = itemsIndexed(items, key = ::jobListKey) { index, item ->
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        // The check scans the favorites list, so its cost grows with the number of saved ids.
        val isSaved = item.id in favorites
        val stableToggleSave = remember(onToggleSave, item) {
            ToggleSaveClick(onToggleSave, item)
        }
        // Also keyed on index, so the logged rank follows the item when the list shifts.
        // The event is logged before detail opens.
        val stableTrackClick = remember(analytics, item, index, onOpenDetail) {
            OpenDetailWithAnalytics(analytics, item, index, onOpenDetail)
        }
        // Unlike the tracked click, this handler is not keyed on index, so a shift in position
        // alone does not rebuild it.
        val stableOpenDetail = remember(onOpenDetail, item) {
            OpenDetailClick(onOpenDetail, item)
        }
        JobItemCard(
            job = item,
            copy = copy,
            language = language,
            isSaved = isSaved,
            onToggleSave = stableToggleSave,
            onClick = stableTrackClick,
            onOpenDetail = stableOpenDetail
        )
    }
}
