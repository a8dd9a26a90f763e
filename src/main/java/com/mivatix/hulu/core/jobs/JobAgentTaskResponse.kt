/*
 * Carries a task's status and phase, an optional assistant reply and recommended job postings.
 */
package com.mivatix.hulu.core.jobs

import com.mivatix.hulu.ui.app.JobPosting

data class JobAgentTaskResponse(
    val taskId: String,
    val status: String,
    val phase: String,
    val assistantMessage: String?,
    val recommendations: List<JobPosting>,
)
