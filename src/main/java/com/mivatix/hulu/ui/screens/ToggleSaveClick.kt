/*
 * Click handler that passes the captured job's id to onToggleSave each time it is invoked.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

internal class ToggleSaveClick(
    private val onToggleSave: (String) -> Unit,
    private val job: JobPosting
) : () -> Unit {
    override fun invoke() {
        onToggleSave(job.id)
    }
}
