/*
 * Holds one posted job's display fields: preformatted text lines, a status, and three counters.
 */
package com.mivatix.hulu.ui.employer

data class EmployerPostedJob(
    val id: String,
    val title: String,
    val status: EmployerJobStatus,
    val cityTag: String,
    val salaryLine: String,
    val detailLine: String,
    val contacted: Int,
    val viewed: Int,
    val favorited: Int,
    val updatedLabel: String,
)
