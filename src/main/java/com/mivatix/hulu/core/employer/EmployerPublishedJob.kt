/*
 * Immutable record of one published job: id, title, publishStatus, jobPositionTags, createdAt and
 * updatedAt are required, and every other field may be null.
 */
package com.mivatix.hulu.core.employer

/**
 * Either salary bound may be absent, each salary unit has a value and a Label string, and all
 * timestamps stay plain strings.
 */
data class EmployerPublishedJob(
    val id: String,
    val title: String,
    val companyId: String?,
    val companyName: String?,
    val salaryMin: Int?,
    val salaryMax: Int?,
    val salaryTimeUnit: String?,
    val salaryTimeUnitLabel: String?,
    val salarySettlementUnit: String?,
    val salarySettlementUnitLabel: String?,
    val employmentType: String?,
    val location: String?,
    val educationLevel: String?,
    val jobPositionTags: List<String>,
    val description: String?,
    val requirements: String?,
    val responsibilities: String?,
    val benefits: String?,
    val publishStatus: String,
    val publishedAt: String?,
    val jobNo: String?,
    val contactName: String?,
    val contactPhone: String?,
    val contactTelegram: String?,
    val createdAt: String,
    val updatedAt: String,
)
