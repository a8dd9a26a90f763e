/*
 * Wraps one JdResponse together with its nullable interactedAt string.
 */
package com.mivatix.hulu.core.jobs

data class JdInteractionRecord(
    val job: JdResponse,
    val interactedAt: String?
)
