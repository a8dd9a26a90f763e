/*
 * Holds one chat reply with its session and phase; the task id and assistant message may be null.
 */
package com.mivatix.hulu.core.jobs

data class JobAgentChatResponse(
    val sessionId: String,
    val phase: String,
    val taskId: String?,
    val assistantMessage: String?
)
