package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mivatix.hulu.ui.app.EmployerStrings

/**
 * Item content for one posted job card, chosen by index.
 */
private class MyPostedJobsItemContent(
        private val items: List<EmployerPostedJob>,
        private val strings: EmployerStrings,
        private val onEditJob: (EmployerPostedJob) -> Unit,
        private val onTakeOffline: (EmployerPostedJob) -> Unit,
        private val onDeleteJob: (EmployerPostedJob) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each callback receives the job read here, so actions target this row's job.
        val postedJob = items[index]
        PostedJobCard(
                strings = strings,
                job = postedJob,
                onEdit = { onEditJob(postedJob) },
                onTakeOffline = { onTakeOffline(postedJob) },
                onDelete = { onDeleteJob(postedJob) }
        )
    }
}
