/*
 * Groups four integer tallies: posted count plus pending, approved and rejected review counts.
 */
package com.mivatix.hulu.core.employer

data class EmployerCountsResponse(
    val postedJdCount: Int,
    val pendingReviewCount: Int,
    val approvedReviewCount: Int,
    val rejectedReviewCount: Int,
)
