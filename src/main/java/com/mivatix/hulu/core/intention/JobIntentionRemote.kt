/*
 * Immutable record: id, position list, nullable salary bounds and location.
 */
package com.mivatix.hulu.core.intention

data class JobIntentionRemote(
    val id: String,
    val expectedPositions: List<String>,
    val expectedSalaryMin: Int?,
    val expectedSalaryMax: Int?,
    val expectedLocation: String?
)
