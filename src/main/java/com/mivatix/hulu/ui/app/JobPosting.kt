/*
 * Holds one job listing as immutable values. As a data class, its equality, hash code and copy use
 * every constructor property. Optional fields default to null, an empty string or an empty list,
 * so callers can leave them out.
 */
package com.mivatix.hulu.ui.app

/**
 * Latitude and longitude are separate nullables, so each must be checked before use; text fields
 * like city, district and address have no defaults.
 */
data class JobPosting(
    val id: String,
    val jobNo: String? = null,
    val title: String,
    val company: String,
    val shareLink: String? = null,
    val companyLogo: String? = null,
    val location: String,
    val rawLocationCode: String? = null,
    val placeId: String? = null,
    val salary: String,
    val tags: List<String>,
    val jobTypeCodes: List<String> = emptyList(),
    val summary: String,
    val description: String = "",
    val responsibilities: List<String> = emptyList(),
    val requirements: List<String>,
    val benefits: List<String> = emptyList(),
    val publishedLabel: String,
    val publishedAtRaw: String? = null,
    val city: String,
    val district: String,
    val recruiterName: String,
    val recruiterAvatar: String,
    val companyAvatar: String,
    val address: String,
    val phoneNumber: String,
    val telegramUsername: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val recommendedReason: String,
    val reviewer: String
)
