/*
 * Wraps the employer endpoints for companies and job postings. Each EmployerApi method builds a
 * path and an optional JSONObject body, then calls ApiClient.request with a parser lambda, and
 * returns the parsed data or a fallback value when that data is null. The parser lambdas hand off
 * to the extension functions below, which map snake_case response fields onto the Employer models,
 * turning blank strings into null or empty values and skipping array entries that are not objects.
 * Request bodies leave out blank fields rather than sending empty strings. The object holds no
 * state, so no call depends on an earlier one.
 */
package com.mivatix.hulu.core.employer

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

object EmployerApi {
    /**
     * Accepts either a paged object or a bare array. For a bare array of 3 companies the page has
     * total 3, and current and pageSize echo the values requested.
     */
    suspend fun listMyCompanies(
        context: Context,
        language: AppLanguage,
        current: Int = 1,
        pageSize: Int = 20,
    ): EmployerCompanyListPage {
        // Both query values are Ints, so they are placed in the path without URL encoding.
        val path = "/api/v1/companies/me?current=$current&pageSize=$pageSize"
        val result = ApiClient.request(path = path, context = context, method = "GET", language = language) { body ->
            when (body) {
                is JSONObject -> body.toEmployerCompanyListPage(defaultCurrent = current, defaultPageSize = pageSize)
                is JSONArray -> EmployerCompanyListPage(
                    list = body.toEmployerCompanyDrafts(),
                    total = body.length(),
                    current = current,
                    pageSize = pageSize,
                )
                else -> EmployerCompanyListPage(list = emptyList(), total = 0, current = current, pageSize = pageSize)
            }
        }
        // A null parse result becomes an empty page that still carries the requested current and
        // pageSize.
        return result.data ?: EmployerCompanyListPage(list = emptyList(), total = 0, current = current, pageSize = pageSize)
    }

    /**
     * A body that is not an object parses to null, which gives four zero counts. So a missing body
     * looks the same as an account with nothing posted.
     */
    suspend fun getMyPublishedCounts(
        context: Context,
        language: AppLanguage,
    ): EmployerCountsResponse {
        val result = ApiClient.request(
            path = "/api/v1/jds/my-published/counts",
            context = context,
            method = "GET",
            language = language,
        ) { body ->
            (body as? JSONObject)?.toEmployerCountsResponse()
        }
        return result.data ?: EmployerCountsResponse(0, 0, 0, 0)
    }

    /**
     * One POST serves every company save. The id is sent only when the draft has a non-blank one.
     * The server's version of the company is returned when it parses; otherwise the caller gets
     * its own draft back unchanged.
     */
    suspend fun upsertCompany(
        context: Context,
        language: AppLanguage,
        draft: EmployerCompanyDraft,
    ): EmployerCompanyDraft {
        val body = JSONObject().apply {
            // Each optional field is left out when blank, not sent as an empty string. A field the
            // user cleared therefore does not appear in the body at all.
            draft.id?.takeIf { it.isNotBlank() }?.let { put("id", it) }
            draft.fullName.takeIf { it.isNotBlank() }?.let { put("full_name", it) }
            draft.shortName.takeIf { it.isNotBlank() }?.let { put("short_name", it) }
            draft.scale.takeIf { it.isNotBlank() }?.let { put("scale", it) }
            draft.contactName.takeIf { it.isNotBlank() }?.let { put("contact_name", it) }
            draft.contactPosition.takeIf { it.isNotBlank() }?.let { put("contact_position", it) }
            draft.contactPhone.takeIf { it.isNotBlank() }?.let { put("contact_phone", it) }
            // Only one leading @ is removed, so "@name" is sent as "name".
            draft.telegramUsername.takeIf { it.isNotBlank() }?.let { put("telegram_username", it.removePrefix("@")) }
            draft.logoUrl?.takeIf { it.isNotBlank() }?.let { put("logo_url", it) }
            draft.description.takeIf { it.isNotBlank() }?.let { put("description", it) }
            draft.location.takeIf { it.isNotBlank() }?.let { put("location", it) }
            // The address block is sent if any of its four parts is present. With only a latitude
            // set, the body carries address.source plus a structured object holding just that
            // latitude, and no text.
            val shouldSerializeAddress = draft.addressText.isNotBlank() ||
                !draft.addressPlaceId.isNullOrBlank() ||
                draft.addressLatitude != null ||
                draft.addressLongitude != null
            if (shouldSerializeAddress) {
                put("address", JSONObject().apply {
                    // Company addresses always carry source google_maps. publishJob instead lets
                    // the caller choose the source.
                    put("source", "google_maps")
                    draft.addressText.takeIf { it.isNotBlank() }?.let { put("text", it) }
                    put("structured", JSONObject().apply {
                        // The same address text goes out twice: as address.text and as
                        // structured.formatted_address.
                        draft.addressText.takeIf { it.isNotBlank() }?.let { put("formatted_address", it) }
                        draft.addressPlaceId?.takeIf { it.isNotBlank() }?.let { put("place_id", it) }
                        draft.addressLatitude?.let { put("latitude", it) }
                        draft.addressLongitude?.let { put("longitude", it) }
                    })
                })
            }
        }
        val result = ApiClient.request(
            path = "/api/v1/companies",
            context = context,
            method = "POST",
            body = body,
            language = language,
        ) { responseBody ->
            (responseBody as? JSONObject)?.toEmployerCompanyDraft()
        }
        // With the fallback the caller keeps its input draft, so a new company still has no id.
        return result.data ?: draft
    }

    /**
     * Status is trimmed, URL-encoded and left out when blank. For example, status " pending "
     * gives status=pending&current=1&pageSize=20.
     */
    suspend fun listMyPostedJobs(
        context: Context,
        language: AppLanguage,
        status: String? = null,
        current: Int = 1,
        pageSize: Int = 20,
    ): EmployerPostedJobPage {
        val query = buildList {
            status?.trim()?.takeIf { it.isNotEmpty() }?.let { add("status=${it.urlEncode()}") }
            add("current=$current")
            add("pageSize=$pageSize")
        }.joinToString("&")
        val result = ApiClient.request(
            path = "/api/v1/jds/my-posted?$query",
            context = context,
            method = "GET",
            language = language,
        ) { body ->
            (body as? JSONObject)?.toEmployerPostedJobPage()
        }
        return result.data ?: EmployerPostedJobPage(list = emptyList(), total = 0, current = current, pageSize = pageSize)
    }

    /**
     * Creates or edits a posting in one POST. The id is sent only when jobId is non-blank, and
     * title is always sent even when blank. Unlike the other methods, this one throws instead of
     * returning a fallback.
     */
    suspend fun publishJob(
        context: Context,
        language: AppLanguage,
        jobId: String?,
        companyId: String?,
        companyName: String?,
        title: String,
        salaryMin: Int?,
        salaryMax: Int?,
        salaryTimeUnit: String?,
        salarySettlementUnit: String?,
        location: String?,
        educationLevel: String?,
        jobPositionTags: List<String>,
        addressText: String?,
        addressSource: String?,
        addressPlaceId: String?,
        addressLatitude: Double?,
        addressLongitude: Double?,
        requirements: String?,
        responsibilities: String?,
        benefits: String?,
        contactName: String?,
        contactPhone: String?,
        contactTelegram: String?,
    ): EmployerPublishedJob {
        val body = JSONObject().apply {
            jobId?.takeIf { it.isNotBlank() }?.let { put("id", it) }
            put("title", title)
            companyId?.takeIf { it.isNotBlank() }?.let { put("company_id", it) }
            companyName?.takeIf { it.isNotBlank() }?.let { put("company_name", it) }
            salaryMin?.let { put("salary_min", it) }
            salaryMax?.let { put("salary_max", it) }
            // Negotiable is true unless both bounds are given. With min 3000 and max null,
            // salary_min 3000 is still sent alongside salary_negotiable true.
            put("salary_negotiable", salaryMin == null || salaryMax == null)
            salaryTimeUnit?.takeIf { it.isNotBlank() }?.let { put("salary_time_unit", it) }
            salarySettlementUnit?.takeIf { it.isNotBlank() }?.let { put("salary_settlement_unit", it) }
            // Employment type is fixed, and no parameter can change it.
            put("employment_type", "full_time")
            location?.takeIf { it.isNotBlank() }?.let { put("location", it) }
            educationLevel?.takeIf { it.isNotBlank() }?.let { put("education_level", it) }
            if (jobPositionTags.isNotEmpty()) {
                // Tags are sent exactly as given, without trimming or removing duplicates.
                put("job_position_tags", JSONArray(jobPositionTags))
            }
            val shouldSerializeAddress = !addressText.isNullOrBlank() ||
                !addressPlaceId.isNullOrBlank() ||
                addressLatitude != null ||
                addressLongitude != null
            // The structured object collects the same fields that trigger this block. A non-blank
            // addressSource wins; otherwise source is google_maps.
            if (shouldSerializeAddress) {
                val structured = JSONObject().apply {
                    addressText?.takeIf { it.isNotBlank() }?.let { put("formatted_address", it) }
                    addressPlaceId?.takeIf { it.isNotBlank() }?.let { put("place_id", it) }
                    addressLatitude?.let { put("latitude", it) }
                    addressLongitude?.let { put("longitude", it) }
                }
                put("address", JSONObject().apply {
                    if (!addressSource.isNullOrBlank()) put("source", addressSource)
                    else if (structured.length() > 0) put("source", "google_maps")
                    else put("source", "manual")
                    addressText?.takeIf { it.isNotBlank() }?.let { put("text", it) }
                    if (structured.length() > 0) {
                        put("structured", structured)
                    }
                })
            }
            responsibilities?.takeIf { it.isNotBlank() }?.let { put("responsibilities", it) }
            requirements?.takeIf { it.isNotBlank() }?.let { put("requirements", it) }
            benefits?.takeIf { it.isNotBlank() }?.let { put("benefits", it) }
            contactName?.takeIf { it.isNotBlank() }?.let { put("contact_name", it) }
            contactPhone?.takeIf { it.isNotBlank() }?.let { put("contact_phone", it) }
            // Only one leading @ is stripped from the Telegram contact.
            contactTelegram?.takeIf { it.isNotBlank() }?.let { put("contact_telegram", it.removePrefix("@")) }
        }
        val result = ApiClient.request(
            path = "/api/v1/jds/publish",
            context = context,
            method = "POST",
            body = body,
            language = language,
        ) { responseBody ->
            (responseBody as? JSONObject)?.toEmployerPublishedJob()
        }
        // error() throws IllegalStateException with this message whenever the response does not
        // parse into a job.
        return result.data ?: error("publish failed")
    }

    /**
     * Returns null rather than throwing when the response is not a JSON object.
     */
    suspend fun unpublishJob(
        context: Context,
        language: AppLanguage,
        jobId: String,
    ): EmployerPublishedJob? {
        // The job id is URL-encoded before it is placed in the path segment.
        val responseOrNull = ApiClient.request(
            path = "/api/v1/jds/${jobId.urlEncode()}/unpublish",
            context = context,
            method = "POST",
            body = JSONObject(),
            language = language,
        ) { body ->
            (body as? JSONObject)?.toEmployerPublishedJob()
        }
        return responseOrNull.data
    }

    suspend fun deleteJob(
        context: Context,
        language: AppLanguage,
        jobId: String,
    ) {
        // The parser ignores the body and the result is discarded, so the caller learns of failure
        // only through whatever ApiClient.request itself does.
        ApiClient.request(
            path = "/api/v1/jds/${jobId.urlEncode()}",
            context = context,
            method = "DELETE",
            language = language,
        ) { }
    }

    /**
     * Sends free text for the server to pull job fields from. This is the only call here that
     * passes its own readTimeoutMillis.
     */
    suspend fun quickExtractJob(
        context: Context,
        language: AppLanguage,
        content: String,
    ): EmployerQuickExtractResponse {
        val body = JSONObject().apply {
            put("content", content)
        }
        val result = ApiClient.request(
            path = "/api/v1/jds/extract-fields",
            context = context,
            method = "POST",
            body = body,
            language = language,
            readTimeoutMillis = 30000,
        ) { responseBody ->
            (responseBody as? JSONObject)?.toEmployerQuickExtractResponse()
        }
        // The fallback reads as "nothing extracted": no fields, no candidates, no reason codes and
        // no error message.
        return result.data ?: EmployerQuickExtractResponse(false, null, emptyList(), emptyList(), null)
    }
}

/**
 * optInt gives 0 for a missing or non-numeric count.
 */
internal fun JSONObject.toEmployerCountsResponse(): EmployerCountsResponse {
    return EmployerCountsResponse(
        postedJdCount = optInt("posted_jd_count"),
        pendingReviewCount = optInt("pending_review_count"),
        approvedReviewCount = optInt("approved_review_count"),
        rejectedReviewCount = optInt("rejected_review_count"),
    )
}

/**
 * Missing text fields become empty strings, while id, logoUrl and the address parts become null.
 */
internal fun JSONObject.toEmployerCompanyDraft(): EmployerCompanyDraft {
    val address = optJSONObject("address")
    val structuredAddress = address?.optJSONObject("structured")
    // A blank id is mapped to null, so a later upsertCompany call leaves id out.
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
    // address.text wins; a blank one falls back to structured.formatted_address, and then to "".
    // For example, text "" with formatted_address "Main St" gives "Main St".
    val addressText = address?.optString("text")?.takeIf { it.isNotBlank() }
        ?: structuredAddress?.optString("formatted_address").orEmpty()
    val placeId = structuredAddress?.optString("place_id")?.takeIf { it.isNotBlank() }
    // optDouble yields NaN for a missing or non-numeric value, and that NaN is turned into null.
    val latitude = structuredAddress?.optDouble("latitude")?.takeIf { !it.isNaN() }
    val longitude = structuredAddress?.optDouble("longitude")?.takeIf { !it.isNaN() }
    return EmployerCompanyDraft(
        id = companyId,
        fullName = fullName,
        shortName = shortName,
        scale = scale,
        contactName = contactName,
        contactPosition = contactPosition,
        contactPhone = contactPhone,
        telegramUsername = contactTelegram,
        logoUrl = logoUrl,
        description = description,
        location = location,
        addressText = addressText,
        addressPlaceId = placeId,
        addressLatitude = latitude,
        addressLongitude = longitude,
    )
}

/**
 * Builds one page from either a list-style response or a single company object, filling paging
 * values from the caller's defaults.
 */
internal fun JSONObject.toEmployerCompanyListPage(
    defaultCurrent: Int,
    defaultPageSize: Int,
): EmployerCompanyListPage {
    // "list" is checked before "items". If the chosen key holds something other than an array,
    // optJSONArray returns null, and the single-company path below is used.
    val listArray = when {
        has("list") -> optJSONArray("list")
        has("items") -> optJSONArray("items")
        else -> null
    }
    // Without a list, the response may itself be a single company object.
    val fallbackCompanies = if (listArray == null) {
        val singleId = optString("id")
        if (singleId.isNotBlank()) listOf(toEmployerCompanyDraft()) else emptyList()
    } else {
        emptyList()
    }
    // An empty array keeps the result empty, because fallbackCompanies is only filled when no
    // array was found.
    val companies = listArray.toEmployerCompanyDrafts()
        .takeIf { it.isNotEmpty() }
        ?: fallbackCompanies
    // Zero or missing paging values fall back. For example, {"list":[a,b]} gives total 2, current
    // defaultCurrent and pageSize defaultPageSize.
    return EmployerCompanyListPage(
        list = companies,
        total = optInt("total").takeIf { it > 0 } ?: companies.size,
        current = optInt("current").takeIf { it > 0 } ?: defaultCurrent,
        pageSize = optInt("pageSize").takeIf { it > 0 } ?: defaultPageSize,
    )
}

/**
 * A null receiver gives an empty list. Non-object entries are skipped, so the result can be
 * shorter than the array.
 */
internal fun JSONArray?.toEmployerCompanyDrafts(): List<EmployerCompanyDraft> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            add(item.toEmployerCompanyDraft())
        }
    }
}

/**
 * Total 0 is kept as sent. current and pageSize fall back to the fixed 1 and 20, not to the values
 * the caller asked for.
 */
internal fun JSONObject.toEmployerPostedJobPage(): EmployerPostedJobPage {
    return EmployerPostedJobPage(
        list = optJSONArray("list").toEmployerPostedJobItems(),
        total = optInt("total"),
        current = optInt("current").takeIf { it > 0 } ?: 1,
        pageSize = optInt("pageSize").takeIf { it > 0 } ?: 20,
    )
}

/**
 * Converts each object entry into a posted-job item. Blank company id and name become null,
 * rejection codes are trimmed and have blanks dropped, and the counters default to 0.
 */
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

/**
 * Salary bounds are null when missing or JSON null; otherwise optInt applies, so a non-numeric
 * value becomes 0. Most other text fields turn blank into null, but id, title, publishStatus,
 * createdAt and updatedAt stay as empty strings.
 */
internal fun JSONObject.toEmployerPublishedJob(): EmployerPublishedJob {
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

/**
 * fields is null when the key is missing or not an object. Candidates reuse the same field mapping
 * for each entry.
 */
internal fun JSONObject.toEmployerQuickExtractResponse(): EmployerQuickExtractResponse {
    return EmployerQuickExtractResponse(
        extracted = optBoolean("extracted"),
        fields = optJSONObject("fields")?.toEmployerQuickExtractFields(),
        candidates = optJSONArray("candidates").toEmployerQuickExtractFieldsList(),
        reasonCodes = optJSONArray("reason_codes").toStringList(),
        errorMessage = optString("error_message").ifBlank { null },
    )
}

/**
 * Entries that are not objects are skipped, so the candidate count can be smaller than the array
 * length.
 */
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
    // Same salary rule as the published job: missing or null gives null, not 0. A JSON null text
    // is null too, not optString's "null".
    return EmployerQuickExtractFields(
        title = optNonBlank("title"),
        companyName = optNonBlank("company_name"),
        salaryMin = if (isNull("salary_min")) null else optInt("salary_min"),
        salaryMax = if (isNull("salary_max")) null else optInt("salary_max"),
        salaryTimeUnit = optNonBlank("salary_time_unit"),
        salarySettlementUnit = optNonBlank("salary_settlement_unit"),
        employmentType = optNonBlank("employment_type"),
        educationLevel = optNonBlank("education_level"),
        location = optNonBlank("location"),
        address = optNonBlank("address"),
        jobPositionTags = optJSONArray("job_position_tags").toStringList(),
        description = optNonBlank("description"),
        requirements = optNonBlank("requirements"),
        responsibilities = optNonBlank("responsibilities"),
        benefits = optNonBlank("benefits"),
        contactName = optNonBlank("contact_name"),
        contactPhone = optNonBlank("contact_phone"),
        contactTelegram = optNonBlank("contact_telegram"),
    )
}

/**
 * isNull is true for both a missing key and a JSON null, so both give null. Whitespace-only text
 * also gives null, but other text is returned untrimmed: " Dev " stays " Dev ".
 */
private fun JSONObject.optNonBlank(name: String): String? =
    if (isNull(name)) null else optString(name).ifBlank { null }

/**
 * Each entry is trimmed and empty ones are dropped. For example, [" a ", "", "b"] gives ["a",
 * "b"], and a number 5 becomes "5".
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
 * Encodes with URLEncoder's form rules in UTF-8, so a space becomes + and / becomes %2F. It is
 * used both for query values and for path segments.
 */
internal fun String.urlEncode(): String {
    return URLEncoder.encode(this, Charsets.UTF_8.name())
}
