/*
 * Describes one posted job with status, engagement tallies and rejection reason codes; company
 * fields may be null, and timestamps are plain strings.
 */
package com.mivatix.hulu.core.employer

data class EmployerPostedJobItem(
    val id: String,
    val title: String,
    val companyId: String?,
    val companyName: String?,
    val status: String,
    val contactedCount: Int,
    val viewedCount: Int,
    val favoritedCount: Int,
    val rejectionReasonCodes: List<String>,
    val createdAt: String,
    val updatedAt: String,
)
