package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.core.jobs.JdInteractionRecord
import com.mivatix.hulu.core.jobs.toJobPosting
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.components.JobItemCard

/**
 * Builds one lazy-list item from items; index must be a valid position in items, so the list's
 * item count has to match items.size.
 */
internal class RecordsItemContent(
    private val items: List<JdInteractionRecord>,
    private val language: AppLanguage,
    private val copy: AppCopy,
    private val onOpenDetail: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        RecordListItem(record = items[index], language = language, copy = copy, onOpen = onOpenDetail)
    }
}

/**
 * One record's job card. The save toggle does nothing here; the card and its detail button open the
 * job by id.
 */
@Composable
internal fun RecordListItem(
    record: JdInteractionRecord,
    language: AppLanguage,
    copy: AppCopy,
    onOpen: (String) -> Unit
) {
    // Bottom padding spaces consecutive cards 8dp apart.
    Box(modifier = Modifier.padding(bottom = 8.dp)) {
        JobItemCard(
            job = record.job.toJobPosting(language),
            copy = copy,
            language = language,
            false,
            onToggleSave = ProfileRecordsNoOpAction,
            onOpenDetail = remember(onOpen, record) { ProfileRecordOpenDetailMenuAction(onOpen, record) },
            // The card body opens the same detail view as the detail button.
            onClick = remember(onOpen, record) { ProfileRecordOpenDetailAction(onOpen, record) },
        )
    }
}
