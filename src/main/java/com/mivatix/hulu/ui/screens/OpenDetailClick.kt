/*
 * Click handler that forwards the captured job's id to onOpenDetail each time it is invoked.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

internal class OpenDetailClick(
    private val onOpenDetail: (String) -> Unit,
    private val job: JobPosting
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(job.id)
    }
}
