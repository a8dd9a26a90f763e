package com.mivatix.hulu.core.employer

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import org.json.JSONArray
import org.json.JSONObject

object EmployerApi {
    suspend fun listMyCompanies(
        context: Context,
        language: AppLanguage,
        current: Int = 1,
        pageSize: Int = 20,
    ): EmployerCompanyListPage {
        val path = "/api/v1/companies/me?current=$current&pageSize=$pageSize"
        val result = ApiClient.request(path = path, context = context, method = "GET", language = language) { body ->
            when (body) {
                is JSONObject -> body.toEmployerCompanyListPage(page = current, pageSize = pageSize)
                is JSONArray -> EmployerCompanyListPage(
                    items = body.toEmployerCompanyDrafts(),
                    total = body.length(),
                    page = current,
                    pageSize = pageSize,
                )
                else -> EmployerCompanyListPage(items = emptyList(), total = 0, page = current, pageSize = pageSize)
            }
        }
        // If nothing was parsed, an empty page is returned that keeps the requested paging values.
        return result.data ?: EmployerCompanyListPage(items = emptyList(), total = 0, page = current, pageSize = pageSize)
    }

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
        // On failure every count is 0, which looks the same as an account with no jobs.
        return result.data ?: EmployerCountsResponse(0, 0, 0, 0)
    }

    suspend fun upsertCompany(
        context: Context,
        language: AppLanguage,
        draft: EmployerCompanyDraft,
    ): EmployerCompanyDraft {
        val body = JSONObject().apply {
            draft.id?.takeIf { it.isNotBlank() }?.let { put("id", it) }
            draft.fullName.takeIf { it.isNotBlank() }?.let { put("full_name", it) }
            draft.shortName.takeIf { it.isNotBlank() }?.let { put("short_name", it) }
            draft.scale.takeIf { it.isNotBlank() }?.let { put("scale", it) }
            draft.contactName.takeIf { it.isNotBlank() }?.let { put("contact_name", it) }
            draft.contactPosition.takeIf { it.isNotBlank() }?.let { put("contact_position", it) }
            draft.contactPhone.takeIf { it.isNotBlank() }?.let { put("contact_phone", it) }
            // Only one leading "@" is removed, so "@@name" is sent as "@name".
            draft.telegramUsername.takeIf { it.isNotBlank() }?.let { put("telegram_username", it.removePrefix("@")) }
            draft.logoUrl?.takeIf { it.isNotBlank() }?.let { put("logo_url", it) }
            draft.description.takeIf { it.isNotBlank() }?.let { put("description", it) }
            // The address object is sent only when at least one part is present. Otherwise the
            // "address" key is left out entirely.
            val shouldSerializeAddress = draft.addressText.isNotBlank() ||
                !draft.addressPlaceId.isNullOrBlank() ||
                draft.addressLatitude != null ||
                draft.addressLongitude != null
            if (shouldSerializeAddress) {
                put("address", JSONObject().apply {
                    // The source is always tagged google_maps here, even when only addressText is
                    // set.
                    put("source", "google_maps")
                    draft.addressText.takeIf { it.isNotBlank() }?.let { put("text", it) }
                    put("structured", JSONObject().apply {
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
        // When the response doesn't parse to a company, the unsaved input draft is returned, so
        // callers can't tell from the result alone whether the save took effect.
        return result.data ?: draft
    }

    suspend fun listMyPostedJobs(
        context: Context,
        language: AppLanguage,
        status: String? = null,
        current: Int = 1,
        pageSize: Int = 20,
    ): EmployerPostedJobPage {
        val query = buildList {
            // A null or whitespace-only status is left out of the query. Any other value is
            // trimmed and URL-encoded. current and pageSize are Ints, so they need no encoding.
            status?.trim()?.takeIf { it.isNotEmpty() }?.let { add("status=${urlEncode(it)}") }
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
        return result.data ?: EmployerPostedJobPage(items = emptyList(), total = 0, page = current, pageSize = pageSize)
    }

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
            // title is always sent, even when blank. Every other text field is left out when
            // blank.
            put("title", title)
            companyId?.takeIf { it.isNotBlank() }?.let { put("company_id", it) }
            companyName?.takeIf { it.isNotBlank() }?.let { put("company_name", it) }
            salaryMin?.let { put("salary_min", it) }
            salaryMax?.let { put("salary_max", it) }
            // Negotiable whenever either bound is missing. For example, min 3000 with max null
            // sends salary_min 3000 and salary_negotiable true.
            put("salary_negotiable", salaryMin == null || salaryMax == null)
            salaryTimeUnit?.takeIf { it.isNotBlank() }?.let { put("salary_time_unit", it) }
            salarySettlementUnit?.takeIf { it.isNotBlank() }?.let { put("salary_settlement_unit", it) }
            // Every job is published with employment_type full_time. No parameter changes this.
            put("employment_type", "full_time")
            location?.takeIf { it.isNotBlank() }?.let { put("location", it) }
            educationLevel?.takeIf { it.isNotBlank() }?.let { put("education_level", it) }
            // When the tag list is empty, the key is omitted instead of sending an empty array.
            if (jobPositionTags.isNotEmpty()) {
                put("job_position_tags", JSONArray(jobPositionTags))
            }
            val shouldSerializeAddress = !addressText.isNullOrBlank() ||
                !addressPlaceId.isNullOrBlank() ||
                addressLatitude != null ||
                addressLongitude != null
            if (shouldSerializeAddress) {
                val structured = JSONObject().apply {
                    addressText?.takeIf { it.isNotBlank() }?.let { put("formatted_address", it) }
                    addressPlaceId?.takeIf { it.isNotBlank() }?.let { put("place_id", it) }
                    addressLatitude?.let { put("latitude", it) }
                    addressLongitude?.let { put("longitude", it) }
                }
                put("address", JSONObject().apply {
                    // An explicit addressSource wins. Otherwise the source depends on whether
                    // structured holds any field.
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
            // As with telegram_username, only a single leading "@" is removed before sending.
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
        // Unlike the other calls here, a missing or non-object response is not replaced by a
        // default; it throws IllegalStateException, so callers must catch it.
        return result.data ?: error("publish failed")
    }

    suspend fun unpublishJob(
        context: Context,
        language: AppLanguage,
        jobId: String,
    ): EmployerPublishedJob? {
        // An empty JSON object is sent as the POST body. The result is null when the response
        // doesn't parse to a job.
        val responseOrNull = ApiClient.request(
            path = "/api/v1/jds/${urlEncode(jobId)}/unpublish",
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
        // The response body is ignored, because the parser lambda returns Unit.
        ApiClient.request(
            path = "/api/v1/jds/${urlEncode(jobId)}",
            context = context,
            method = "DELETE",
            language = language,
        ) { }
    }

    suspend fun quickExtractJob(
        context: Context,
        language: AppLanguage,
        content: String,
    ): EmployerQuickExtractResponse {
        val body = JSONObject().apply {
            put("content", content)
        }
        // Field extraction gets a 30-second timeout (30000 ms).
        val result = ApiClient.request(
            path = "/api/v1/jds/extract-fields",
            context = context,
            method = "POST",
            body = body,
            language = language,
            timeoutMs = 30000,
        ) { responseBody ->
            (responseBody as? JSONObject)?.toEmployerQuickExtractResponse()
        }
        // A fallback result with false as its first value is returned when the response doesn't
        // parse.
        return result.data ?: EmployerQuickExtractResponse(false, null, emptyList(), emptyList(), null)
    }
}
