/*
 * Bundles one page of EmployerPostedJobItem values with its total, current and pageSize paging
 * numbers.
 */
package com.mivatix.hulu.core.employer

data class EmployerPostedJobPage(
    val list: List<EmployerPostedJobItem>,
    val total: Int,
    val current: Int,
    val pageSize: Int,
)
