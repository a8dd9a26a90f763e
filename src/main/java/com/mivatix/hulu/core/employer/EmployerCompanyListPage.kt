/*
 * Carries one page of company drafts with the total count and paging position.
 */
package com.mivatix.hulu.core.employer

data class EmployerCompanyListPage(
    val list: List<EmployerCompanyDraft>,
    val total: Int,
    val current: Int,
    val pageSize: Int,
)
