/*
 * Holds one set of job-posting fields as an immutable value, compared and copied field by field as
 * a data class.
 */
package com.mivatix.hulu.core.employer

/**
 * Every field may be null except jobPositionTags, which is non-null but can be empty.
 */
data class EmployerQuickExtractFields(
    val title: String?,
    val companyName: String?,
    val salaryMin: Int?,
    val salaryMax: Int?,
    val salaryTimeUnit: String?,
    val salarySettlementUnit: String?,
    val employmentType: String?,
    val educationLevel: String?,
    val location: String?,
    val address: String?,
    val jobPositionTags: List<String>,
    val description: String?,
    val requirements: String?,
    val responsibilities: String?,
    val benefits: String?,
    val contactName: String?,
    val contactPhone: String?,
    val contactTelegram: String?
)
