package com.mivatix.hulu.core.employer

import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing counts read as 0 because optInt falls back to 0.
 */
internal fun JSONObject.toEmployerCountsResponse(): EmployerCountsResponse {
    return EmployerCountsResponse(
        postedJdCount = optInt("posted_jd_count"),
        pendingReviewCount = optInt("pending_review_count"),
        approvedReviewCount = optInt("approved_review_count"),
        rejectedReviewCount = optInt("rejected_review_count"),
    )
}

internal fun JSONObject.toEmployerCompanyDraft(): EmployerCompanyDraft {
    val address = optJSONObject("address")
    val structuredAddress = address?.optJSONObject("structured")
    // A blank or missing id becomes null, so a draft without an id can be told apart from one with
    // an id.
    val companyId = optString("id").takeIf { it.isNotBlank() }
    val fullName = optString("full_name")
    val shortName = optString("short_name")
    val scale = optString("scale")
    val contactName = optString("contact_name")
    val contactPosition = optString("contact_position")
    val contactPhone = optString("contact_phone")
    val contactTelegram = optString("telegram_username")
    val logoUrl = optString("logo_url").ifBlank { null }
    val description = optString("description")
    val location = optString("location")
    // A non-blank "text" wins; otherwise the structured formatted_address is used, and with
    // neither the result is "" rather than null.
    val addressText = address?.optString("text")?.takeIf { it.isNotBlank() }
        ?: structuredAddress?.optString("formatted_address").orEmpty()
    val placeId = structuredAddress?.optString("place_id")?.takeIf { it.isNotBlank() }
    // optDouble yields NaN when the key is missing or not numeric, so NaN becomes null rather than
    // a fake coordinate.
    val latitude = structuredAddress?.optDouble("latitude")?.takeIf { !it.isNaN() }
    // Same NaN-to-null rule as latitude, so one coordinate can be present without the other.
    val longitude = structuredAddress?.optDouble("longitude")?.takeIf { !it.isNaN() }
    return EmployerCompanyDraft(
        companyId = companyId,
        fullName = fullName,
        shortName = shortName,
        scale = scale,
        contactName = contactName,
        contactPosition = contactPosition,
        contactPhone = contactPhone,
        contactTelegram = contactTelegram,
        logoUrl = logoUrl,
        description = description,
        location = location,
        addressFormatted = addressText,
        addressPlaceId = placeId,
        addressLatitude = latitude,
        addressLongitude = longitude,
    )
}

internal fun JSONObject.toEmployerCompanyListPage(
    defaultCurrent: Int,
    defaultPageSize: Int,
): EmployerCompanyListPage {
    // "list" is checked before "items". If the key exists but is not an array, optJSONArray gives
    // null and the single-object fallback applies.
    val listArray = when {
        has("list") -> optJSONArray("list")
        has("items") -> optJSONArray("items")
        else -> null
    }
    // Without a list, the response may itself be a single company object.
    val fallbackCompanies = if (listArray == null) {
        // The response is treated as one company only when it has a non-blank "id"; otherwise the
        // page is empty.
        val singleId = optString("id")
        if (singleId.isNotBlank()) listOf(toEmployerCompanyDraft()) else emptyList()
    } else {
        emptyList()
    }
    // An empty array yields the fallback list, which is itself empty whenever an array was
    // present, so the page stays empty.
    val companies = listArray.toEmployerCompanyDrafts()
        .takeIf { it.isNotEmpty() }
        ?: fallbackCompanies
    // Missing or non-positive paging values fall back. For example, total 0 with 3 parsed
    // companies reports total 3.
    return EmployerCompanyListPage(
        companies = companies,
        total = optInt("total").takeIf { it > 0 } ?: companies.size,
        current = optInt("current").takeIf { it > 0 } ?: defaultCurrent,
        pageSize = optInt("pageSize").takeIf { it > 0 } ?: defaultPageSize,
    )
}

internal fun JSONArray?.toEmployerCompanyDrafts(): List<EmployerCompanyDraft> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            // Entries that are not objects are skipped, so list indices can differ from the source
            // array.
            val item = array.optJSONObject(index) ?: continue
            add(item.toEmployerCompanyDraft())
        }
    }
}

/**
 * Unlike the company page, total stays 0 when absent; current defaults to 1 and pageSize to 20.
 */
internal fun JSONObject.toEmployerPostedJobPage(): EmployerPostedJobPage {
    return EmployerPostedJobPage(
        items = optJSONArray("list").toEmployerPostedJobItems(),
        total = optInt("total"),
        current = optInt("current").takeIf { it > 0 } ?: 1,
        pageSize = optInt("pageSize").takeIf { it > 0 } ?: 20,
    )
}

private fun JSONArray?.toEmployerPostedJobItems(): List<EmployerPostedJobItem> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            add(
                EmployerPostedJobItem(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    companyId = item.optString("company_id").ifBlank { null },
                    companyName = item.optString("company_name").ifBlank { null },
                    status = item.optString("status"),
                    contactedCount = item.optInt("contacted_count"),
                    viewedCount = item.optInt("viewed_count"),
                    favoritedCount = item.optInt("favorited_count"),
                    rejectionReasonCodes = item.optJSONArray("rejection_reason_codes").toStringList(),
                    createdAt = item.optString("created_at"),
                    updatedAt = item.optString("updated_at"),
                )
            )
        }
    }
}

internal fun JSONObject.toEmployerPublishedJob(): EmployerPublishedJob {
    // isNull is true for both a missing key and JSON null, so an absent salary maps to null
    // instead of optInt's 0.
    return EmployerPublishedJob(
        id = optString("id"),
        title = optString("title"),
        companyId = optString("company_id").ifBlank { null },
        companyName = optString("company_name").ifBlank { null },
        salaryMin = if (isNull("salary_min")) null else optInt("salary_min"),
        salaryMax = if (isNull("salary_max")) null else optInt("salary_max"),
        salaryTimeUnit = optString("salary_time_unit").ifBlank { null },
        salaryTimeUnitLabel = optString("salary_time_unit_label").ifBlank { null },
        salarySettlementUnit = optString("salary_settlement_unit").ifBlank { null },
        salarySettlementUnitLabel = optString("salary_settlement_unit_label").ifBlank { null },
        employmentType = optString("employment_type").ifBlank { null },
        location = optString("location").ifBlank { null },
        educationLevel = optString("education_level").ifBlank { null },
        jobPositionTags = optJSONArray("job_position_tags").toStringList(),
        description = optString("description").ifBlank { null },
        requirements = optString("requirements").ifBlank { null },
        responsibilities = optString("responsibilities").ifBlank { null },
        benefits = optString("benefits").ifBlank { null },
        publishStatus = optString("publish_status"),
        publishedAt = optString("published_at").ifBlank { null },
        jobNo = optString("job_no").ifBlank { null },
        contactName = optString("contact_name").ifBlank { null },
        contactPhone = optString("contact_phone").ifBlank { null },
        contactTelegram = optString("contact_telegram").ifBlank { null },
        createdAt = optString("created_at"),
        updatedAt = optString("updated_at"),
    )
}

internal fun JSONObject.toEmployerQuickExtractResponse(): EmployerQuickExtractResponse {
    // "fields" is null when absent, while "candidates" and "reason_codes" fall back to empty
    // lists.
    return EmployerQuickExtractResponse(
        extracted = optBoolean("extracted"),
        fields = optJSONObject("fields")?.toEmployerQuickExtractFields(),
        candidates = optJSONArray("candidates").toEmployerQuickExtractFieldsList(),
        reasonCodes = optJSONArray("reason_codes").toStringList(),
        errorMessage = optString("error_message").ifBlank { null },
    )
}

private fun JSONArray?.toEmployerQuickExtractFieldsList(): List<EmployerQuickExtractFields> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            add(item.toEmployerQuickExtractFields())
        }
    }
}

private fun JSONObject.toEmployerQuickExtractFields(): EmployerQuickExtractFields {
    // Same salary rule as the published job: missing or null gives null, not 0.
    return EmployerQuickExtractFields(
        title = optString("title").ifBlank { null },
        companyName = optString("company_name").ifBlank { null },
        salaryMin = if (isNull("salary_min")) null else optInt("salary_min"),
        salaryMax = if (isNull("salary_max")) null else optInt("salary_max"),
        salaryTimeUnit = optString("salary_time_unit").ifBlank { null },
        salarySettlementUnit = optString("salary_settlement_unit").ifBlank { null },
        employmentType = optString("employment_type").ifBlank { null },
        educationLevel = optString("education_level").ifBlank { null },
        location = optString("location").ifBlank { null },
        address = optString("address").ifBlank { null },
        jobPositionTags = optJSONArray("job_position_tags").toStringList(),
        description = optString("description").ifBlank { null },
        requirements = optString("requirements").ifBlank { null },
        responsibilities = optString("responsibilities").ifBlank { null },
        benefits = optString("benefits").ifBlank { null },
        contactName = optString("contact_name").ifBlank { null },
        contactPhone = optString("contact_phone").ifBlank { null },
        contactTelegram = optString("contact_telegram").ifBlank { null },
    )
}

/**
 * Entries are trimmed and blank ones dropped; a null array gives an empty list.
 */
private fun JSONArray?.toStringList(): List<String> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val value = array.optString(index).trim()
            if (value.isNotEmpty()) {
                add(value)
            }
        }
    }
}

/**
 * URLEncoder does form encoding, so a space becomes "+" rather than "%20".
 */
internal fun String.urlEncode(): String {
    return URLEncoder.encode(this, Charsets.UTF_8.name())
}
