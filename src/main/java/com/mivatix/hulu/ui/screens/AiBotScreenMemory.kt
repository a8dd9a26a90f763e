/*
 * Keeps the AI bot screen's last state in mutable fields of a single object, so it outlives the
 * screen for the life of the process.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.core.jobs.JobAgentProfileSnapshot
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting

internal object AiBotScreenMemory {
    var languageCode: String? = null
    var sessionId: String? = null
    var profileSnapshot: JobAgentProfileSnapshot? = null
    var messages: List<ChatItem> = emptyList()
    var input: String = ""
    var activeTaskId: String? = null
    var showPresets: Boolean = true
    var recommendedJobs: List<JobPosting> = emptyList()

    /**
     * False when the stored language differs, or when there are no messages and no session id.
     */
    fun matches(language: AppLanguage): Boolean = languageCode == language.code && (messages.isNotEmpty() || sessionId != null)
}
