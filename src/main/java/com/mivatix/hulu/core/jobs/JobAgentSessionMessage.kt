/*
 * Holds one message of an agent session, with its role and optional timestamp.
 */
package com.mivatix.hulu.core.jobs

data class JobAgentSessionMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: String?,
)
