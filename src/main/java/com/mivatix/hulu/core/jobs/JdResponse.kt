package com.mivatix.hulu.core.jobs

/**
 * JD 响应。
 */
data class JdResponse(
    val id: String,
    val jobNo: String?,
    val title: String,
    val companyId: String?,
    val companyName: String?,
    val companyLogo: String?,
    val salaryMin: Double?,
    val salaryMax: Double?,
    val salaryTimeUnit: String?,
    val salarySettlementUnit: String?,
    val employmentType: String?,
    val location: String?,
    val address: JdAddressResponse?,
    val educationLevel: String?,
    val jobPositionTags: List<String>,
    val description: String?,
    val requirements: String?,
    val responsibilities: String?,
    val benefits: String?,
    val publishStatus: String,
    val publishedAt: String?,
    val contactName: String?,
    val contactPhone: String?,
    val contactTelegram: String?,
    val shareInfo: JdShareInfoResponse?,
    val reviewedByNickname: String?,
    val createdAt: String,
    val updatedAt: String,
)
