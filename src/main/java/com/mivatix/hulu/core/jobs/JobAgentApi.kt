/*
 * Calls the job-agent backend through ApiClient and turns its loosely shaped JSON into the app's
 * chat, task, profile and message models. Each JobAgentApi method builds a path, with
 * caller-supplied ids URL-encoded, and sends the request. It parses the returned data with one of
 * the JSONObject extensions below and substitutes a default model when no parsed data comes back.
 * The parsers share small lookup helpers that try several alternative key names in order and keep
 * the first usable value, so snake_case, camelCase and differently named payloads all map to the
 * same fields. Recommended jobs are first built as a loose JdResponse, converted with
 * toJobPosting, and then given a recommendation reason.
 */
package com.mivatix.hulu.core.jobs

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import java.util.UUID
import org.json.JSONObject
import com.mivatix.hulu.ui.app.CoreFallbacks
import com.mivatix.hulu.ui.app.JobPosting
import java.net.URLEncoder
import org.json.JSONArray

object JobAgentApi {
    suspend fun chat(
        context: Context,
        language: AppLanguage,
        sessionId: String,
        message: String,
    ): JobAgentChatResponse {
        // The request body carries only these two fields, and the caller supplies the session id,
        // typically from newSessionId.
        val body = JSONObject().apply {
            put("session_id", sessionId)
            put("message", message)
        }
        val resp = ApiClient.request(
            path = "/api/v1/job-agent/chat",
            context = context,
            method = "POST",
            body = body,
            language = language,
        ) { data ->
            (data as? JSONObject)?.toJobAgentChatResponse(fallbackSessionId = sessionId)
        }
        // When no parsed data comes back, the caller still gets a usable reply: the session id it
        // sent, phase need_more_info, and no task id or assistant text.
        return resp.data ?: JobAgentChatResponse(sessionId = sessionId, phase = "need_more_info", taskId = null, assistantMessage = null)
    }

    suspend fun getTask(
        context: Context,
        language: AppLanguage,
        taskId: String,
    ): JobAgentTaskResponse {
        // Only the task id is URL-encoded, so an id such as "a b" is sent as "a+b".
        val resp = ApiClient.request(
            path = "/api/v1/job-agent/tasks/${taskId.urlEncodeForAgent()}",
            context = context,
            method = "GET",
            language = language,
        ) { data ->
            (data as? JSONObject)?.toJobAgentTaskResponse(fallbackTaskId = taskId, language = language)
        }
        // The fallback here reports failed, while a task object that parses but lacks status or
        // phase reports processing instead.
        return resp.data ?: JobAgentTaskResponse(
            taskId = taskId,
            status = "failed",
            phase = "failed",
            assistantMessage = null,
            recommendations = emptyList(),
        )
    }

    /**
     * Returns null instead of a default snapshot when no profile object is parsed, so callers must
     * handle the missing profile themselves.
     */
    suspend fun getMyProfile(
        context: Context,
        language: AppLanguage,
    ): JobAgentProfileSnapshot? {
        val resp = ApiClient.request(
            path = "/api/v1/job-agent/profile/me",
            context = context,
            method = "GET",
            language = language,
        ) { data ->
            (data as? JSONObject)?.toJobAgentProfileSnapshot()
        }
        return resp.data
    }

    suspend fun getSessionMessages(
        context: Context,
        language: AppLanguage,
        sessionId: String,
        limit: Int = 20,
    ): List<JobAgentSessionMessage> {
        // The session id is encoded, but limit is placed into the query string as given, so the
        // default produces "?limit=20".
        val resp = ApiClient.request(
            path = "/api/v1/job-agent/sessions/${sessionId.urlEncodeForAgent()}/messages?limit=$limit",
            context = context,
            method = "GET",
            language = language,
        ) { data ->
            (data as? JSONObject)?.toJobAgentSessionMessages()
        }
        return resp.data ?: emptyList()
    }

    /**
     * Dropping the hyphens from a random UUID leaves a 32-character hex string.
     */
    fun newSessionId(): String = UUID.randomUUID().toString().replace("-", "")
}

internal fun JSONObject.toJobAgentChatResponse(fallbackSessionId: String): JobAgentChatResponse {
    // Uses the server's session id when one is present, and otherwise keeps the id that was sent,
    // so the conversation stays on a known session.
    val sid = firstNonBlank("session_id", "sessionId") ?: fallbackSessionId
    val phase = firstNonBlank("phase") ?: "need_more_info"
    // Stays null when neither key holds a non-blank value, which is how a reply that has not
    // started a task is represented.
    val taskId = firstNonBlank("task_id", "taskId")
    val assistant = extractAssistantText()
    return JobAgentChatResponse(
        sessionId = sid,
        phase = phase,
        taskId = taskId,
        assistantMessage = assistant
    )
}

/**
 * Task id lookup also accepts a bare "id" key, and status and phase both default to processing, so
 * a sparse payload reads as still in progress.
 */
internal fun JSONObject.toJobAgentTaskResponse(fallbackTaskId: String, language: AppLanguage): JobAgentTaskResponse {
    return JobAgentTaskResponse(
        taskId = firstNonBlank("task_id", "taskId", "id") ?: fallbackTaskId,
        status = firstNonBlank("status") ?: "processing",
        phase = firstNonBlank("phase") ?: "processing",
        assistantMessage = extractAssistantText(),
        recommendations = extractRecommendations(this, language)
    )
}

internal fun JSONObject.toJobAgentProfileSnapshot(): JobAgentProfileSnapshot {
    // Each list is empty when none of its keys holds an array, and summary is null when no summary
    // key has text.
    val cities = optJSONArrayByKeys("cities", "city_names", "city_list").toStringList()
    val jobTypes = optJSONArrayByKeys("job_types", "positions", "position_names", "job_type_names").toStringList()
    val keywords = optJSONArrayByKeys("keywords", "tags", "intents").toStringList()
    val summary = firstNonBlank("summary", "profile_summary", "text", "intent_summary")
    return JobAgentProfileSnapshot(
        rawSummary = summary,
        cities = cities,
        jobTypes = jobTypes,
        keywords = keywords
    )
}

internal fun JSONObject.toJobAgentSessionMessages(): List<JobAgentSessionMessage> {
    // Falls back to an empty array, so a payload without a message list yields an empty result
    // instead of failing.
    val arr = optJSONArrayByKeys("messages", "items", "list") ?: JSONArray()
    val list = mutableListOf<JobAgentSessionMessage>()
    for (i in 0 until arr.length()) {
        // Entries that are not objects are skipped, but the index still advances.
        val obj = arr.optJSONObject(i) ?: continue
        // The fallback id uses the raw array index, so skipping a non-object at index 1 yields ids
        // msg_0 and msg_2.
        val id = obj.firstNonBlank("id", "message_id") ?: "msg_$i"
        val role = obj.firstNonBlank("role", "sender", "message_role") ?: "assistant"
        // Prefers the assistant-text extraction and uses plain content, text or message only when
        // that result is blank; the text ends up empty, never null.
        val content = obj.extractAssistantText().orEmpty().ifBlank {
            obj.firstNonBlank("content", "text", "message").orEmpty()
        }
        val createdAt = obj.firstNonBlank("created_at", "createdAt", "timestamp")
        list.add(
            JobAgentSessionMessage(
                id = id,
                role = role,
                text = content,
                createdAt = createdAt
            )
        )
    }
    return list
}

private fun extractRecommendations(root: JSONObject, language: AppLanguage): List<JobPosting> {
    // Checks the top-level payload first and then a nested "result" object, using the same key
    // list for both.
    val arrays = listOf(
        root.optJSONArrayByKeys("recommendations", "recommended_jobs", "jobs", "items", "list", "cards"),
        root.optJSONObject("result")?.optJSONArrayByKeys("recommendations", "recommended_jobs", "jobs", "items", "list", "cards")
    )
    // Empty arrays are passed over. If the top-level "recommendations" is [] and result.jobs has
    // entries, result.jobs is used, because the top-level lookup stops at the first key holding
    // any array.
    val source = arrays.firstOrNull { it != null && it.length() > 0 } ?: return emptyList()
    return buildList {
        for (i in 0 until source.length()) {
            // Non-object entries are dropped, so the result can be shorter than the source array.
            val item = source.optJSONObject(i) ?: continue
            add(item.toRecommendedJobPosting(language))
        }
    }
}

private fun JSONObject.toRecommendedJobPosting(language: AppLanguage): JobPosting {
    val base = toLooseJdResponse()
    // The reason falls back from explicit reason keys, to the trimmed description, and then to the
    // language default, so it is never null.
    val reason = firstNonBlank("reason", "recommended_reason", "recommend_reason")
        ?: base.description?.trim()?.ifBlank { null }
        ?: defaultRecommendationReason(language)
    return base.toJobPosting(language = language).copy(recommendedReason = reason)
}

private fun JSONObject.toLooseJdResponse(): JdResponse {
    // Nested address and company objects are looked up first; flat top-level keys serve only where
    // those objects are missing or lack the value.
    val addressObj = optJSONObjectByKeys("address", "jd_address")
    val companyObj = optJSONObjectByKeys("company", "company_info")
    // A missing id becomes a random UUID, so the same job parsed twice gets different ids.
    val id = firstNonBlank("id", "jd_id", "job_id") ?: UUID.randomUUID().toString()
    val jobNo = firstNonBlank("job_no", "jobNo")
    val title = firstNonBlank("title", "job_title", "name") ?: "Untitled Job"
    // If a company object exists but lacks the field, the elvis falls through to the top-level
    // keys.
    val companyId = companyObj?.firstNonBlank("id", "company_id") ?: firstNonBlank("company_id")
    val companyName = companyObj?.firstNonBlank("name", "company_name") ?: firstNonBlank("company_name", "company", "employer_name")
    val companyLogo = companyObj?.firstNonBlank("logo", "logo_url", "avatar") ?: firstNonBlank("company_logo", "company_logo_url")
    val minS = optDoubleOrNull("salary_min", "min_salary")
    val maxS = optDoubleOrNull("salary_max", "max_salary")
    val salaryUnit = firstNonBlank("salary_time_unit", "salary_period", "salary_unit")
    val settlementUnit = firstNonBlank("salary_settlement_unit", "salary_settlement")
    val jobMode = firstNonBlank("employment_type", "job_type", "industry")
    val location = firstNonBlank("location", "city", "work_city")
    // A nested address object wins; otherwise plain address text becomes an address carrying only
    // its text.
    val address = addressObj?.toLooseAddressResponse() ?: firstNonBlank("address_text", "address")?.let {
        JdAddressResponse(text = it, source = null, structured = null, isVerified = null)
    }
    val edu = firstNonBlank("education_level", "education")
    // The tags can come from "tags" or "job_types", so a job-type list may fill the position tags.
    val posTags = optJSONArrayByKeys("job_position_tags", "position_tags", "tags", "job_types").toStringList()
    val desc = firstNonBlank("description", "summary", "reason")
    val requirements = firstNonBlank("requirements", "requirement_text")
    val responsibilities = firstNonBlank("responsibilities")
    val benefits = firstNonBlank("benefits")
    // An absent status is treated as published, and createdAt and updatedAt default to empty
    // strings instead of null.
    val status = firstNonBlank("publish_status", "status") ?: "published"
    val publishedAt = firstNonBlank("published_at", "publishedAt", "created_at", "createdAt")
    val cName = firstNonBlank("contact_name", "recruiter_name")
    val cPhone = firstNonBlank("contact_phone", "phone")
    val cTg = firstNonBlank("contact_telegram", "telegram")
    val createdAt = firstNonBlank("created_at", "createdAt") ?: ""
    val updatedAt = firstNonBlank("updated_at", "updatedAt") ?: ""

    return JdResponse(
        id = id,
        jobNo = jobNo,
        title = title,
        companyId = companyId,
        companyName = companyName,
        companyLogo = companyLogo,
        salaryMin = minS,
        salaryMax = maxS,
        salaryTimeUnit = salaryUnit,
        salarySettlementUnit = settlementUnit,
        employmentType = jobMode,
        location = location,
        address = address,
        educationLevel = edu,
        jobPositionTags = posTags,
        description = desc,
        requirements = requirements,
        responsibilities = responsibilities,
        benefits = benefits,
        publishStatus = status,
        publishedAt = publishedAt,
        contactName = cName,
        contactPhone = cPhone,
        contactTelegram = cTg,
        shareInfo = null,
        reviewedByNickname = null,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

private fun JSONObject.toLooseAddressResponse(): JdAddressResponse {
    // The structured detail is parsed only when one of these keys holds an object; otherwise it
    // stays null.
    val structuredObj = optJSONObjectByKeys("structured", "detail", "address_detail")
    return JdAddressResponse(
        text = firstNonBlank("text", "formatted_address", "address"),
        source = firstNonBlank("source"),
        structured = structuredObj?.toLooseAddressStructured(),
        isVerified = optBooleanOrNull("is_verified", "verified")
    )
}

private fun JSONObject.toLooseAddressStructured(): JdAddressStructured {
    return JdAddressStructured(
        name = firstNonBlank("name"),
        route = firstNonBlank("route"),
        detail = firstNonBlank("detail"),
        country = firstNonBlank("country"),
        premise = firstNonBlank("premise"),
        latitude = optDoubleOrNull("latitude", "lat"),
        longitude = optDoubleOrNull("longitude", "lng", "lon"),
        locality = firstNonBlank("locality", "city"),
        placeId = firstNonBlank("place_id", "placeId"),
        rawData = firstNonBlank("raw_data", "rawData"),
        vicinity = firstNonBlank("vicinity"),
        viewport = null,
        geocodedAt = firstNonBlank("geocoded_at", "geocodedAt"),
        postalCode = firstNonBlank("postal_code", "postalCode"),
        sublocality = firstNonBlank("sublocality", "district"),
        neighborhood = firstNonBlank("neighborhood"),
        locationType = firstNonBlank("location_type", "locationType"),
        partialMatch = optBooleanOrNull("partial_match", "partialMatch"),
        streetNumber = firstNonBlank("street_number", "streetNumber"),
        formattedAddress = firstNonBlank("formatted_address", "formattedAddress"),
        administrativeAreaLevel1 = firstNonBlank("administrative_area_level_1", "administrativeAreaLevel1", "province"),
        administrativeAreaLevel2 = firstNonBlank("administrative_area_level_2", "administrativeAreaLevel2")
    )
}

private fun JSONObject.extractAssistantText(): String? {
    // Checks flat text keys first, then a nested assistant object, then the newest assistant entry
    // in a message list, and stops at the first non-blank hit.
    val direct = firstNonBlank("assistant_message", "reply", "message", "text", "content")
    if (!direct.isNullOrBlank()) return direct

    val assistantObj = optJSONObjectByKeys("assistant", "message", "reply")
    val assistantText = assistantObj?.firstNonBlank("text", "content", "message")
    if (!assistantText.isNullOrBlank()) return assistantText

    // Fall back to the latest assistant/bot entry in a message list
    val messages = optJSONArrayByKeys("messages", "items", "list")
    if (messages != null) {
        // Walks the list backwards so the most recent assistant reply wins.
        for (i in messages.length() - 1 downTo 0) {
            val item = messages.optJSONObject(i) ?: continue
            val role = item.firstNonBlank("role", "sender", "message_role")
            // A missing role is null and matches neither value, so entries without a role are
            // skipped.
            if (role.equals("assistant", ignoreCase = true) || role.equals("bot", ignoreCase = true)) {
                // Returns as soon as the newest assistant entry is found, even when it has no
                // text, so older entries are never tried.
                return item.firstNonBlank("text", "content", "message")
            }
        }
    }
    return null
}

// optString yields "null" for JSON nulls, so that literal counts as absent
private fun JSONObject.firstNonBlank(vararg keys: String): String? {
    for (k in keys) {
        // optString also turns numbers and booleans into text, so a numeric id of 42 comes back as
        // "42".
        val v = optString(k).trim()
        if (v.isNotEmpty() && !v.equals("null", ignoreCase = true)) return v
    }
    return null
}

private fun JSONObject.optJSONObjectByKeys(vararg keys: String): JSONObject? {
    for (k in keys) {
        val v = opt(k)
        // A key that holds some other type is skipped and the next key is tried.
        if (v is JSONObject) return v
    }
    return null
}

private fun JSONObject.optJSONArrayByKeys(vararg keys: String): JSONArray? {
    for (k in keys) {
        val v = opt(k)
        // Like the object lookup, a key holding a non-array value is passed over instead of
        // stopping the search.
        if (v is JSONArray) return v
    }
    return null
}

private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val out = mutableListOf<String>()
    for (i in 0 until length()) {
        val v = opt(i)
        // Strings are trimmed, objects are reduced to their first label-like field, and numbers or
        // nested arrays are dropped.
        when (v) {
            is String -> {
                val s = v.trim()
                if (s.isNotEmpty()) out.add(s)
            }
            is JSONObject -> {
                val s = v.firstNonBlank("name", "label", "text", "value", "content")
                if (!s.isNullOrBlank()) out.add(s)
            }
            else -> Unit
        }
    }
    return out
}

private fun JSONObject.optDoubleOrNull(vararg keys: String): Double? {
    for (k in keys) {
        // A JSON null counts as absent, and a value that optDouble cannot read as a number gives
        // NaN, so the next key is tried.
        if (has(k) && !isNull(k)) {
            val v = optDouble(k)
            if (!v.isNaN()) return v
        }
    }
    return null
}

private fun JSONObject.optBooleanOrNull(vararg keys: String): Boolean? {
    for (k in keys) {
        // The first present, non-null key decides the result, and optBoolean yields false for
        // values it cannot read as a boolean, such as 1.
        if (has(k) && !isNull(k)) return optBoolean(k)
    }
    return null
}

private fun defaultRecommendationReason(language: AppLanguage): String {
    // The text comes from the language-specific fallbacks, so the default reason matches the app
    // language.
    return CoreFallbacks.of(language).recommendationByPreference
}

/**
 * Form-style encoding turns spaces into "+" and escapes "/" as "%2F", which keeps an id within a
 * single path segment.
 */
internal fun String.urlEncodeForAgent(): String =
    URLEncoder.encode(this, Charsets.UTF_8.name())
