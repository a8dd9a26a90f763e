/*
 * Holds a company's profile, contact and address fields as one immutable value, with every field
 * defaulted so a blank draft can be built.
 */
package com.mivatix.hulu.core.employer

/**
 * Only id, logoUrl, addressPlaceId and both coordinates are nullable; the others start as empty
 * strings.
 */
data class EmployerCompanyDraft(
    val id: String? = null,
    val fullName: String = "",
    val shortName: String = "",
    val scale: String = "",
    val contactName: String = "",
    val contactPosition: String = "",
    val contactPhone: String = "",
    val telegramUsername: String = "",
    val logoUrl: String? = null,
    val description: String = "",
    val location: String = "",
    val addressText: String = "",
    val addressPlaceId: String? = null,
    val addressLatitude: Double? = null,
    val addressLongitude: Double? = null,
)
