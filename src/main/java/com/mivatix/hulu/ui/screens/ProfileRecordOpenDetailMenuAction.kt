/*
 * Menu-entry callback that behaves the same way: invoking it forwards the captured record's job id
 * to onOpenDetail.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.core.jobs.JdInteractionRecord

internal class ProfileRecordOpenDetailMenuAction(
    private val onOpenDetail: (String) -> Unit,
    private val record: JdInteractionRecord,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(record.job.id)
    }
}
