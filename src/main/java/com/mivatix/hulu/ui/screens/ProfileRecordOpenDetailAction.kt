/*
 * Zero-argument callback that, when invoked, passes the held record's job id to onOpenDetail.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.core.jobs.JdInteractionRecord

internal class ProfileRecordOpenDetailAction(
    private val onOpenDetail: (String) -> Unit,
    private val record: JdInteractionRecord,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(record.job.id)
    }
}
