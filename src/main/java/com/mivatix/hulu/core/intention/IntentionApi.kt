/*
 * Fetches location and job-position picker trees, and reads, creates and updates the current
 * user's job intention through ApiClient. Tree requests go through requestTree, which falls back
 * to an empty object when there is no data, lets each caller pick the item array, and converts it
 * recursively into PickerNode values. Job-position categories are first reshaped into the
 * code/text.translations/children form that the converter reads, so one converter serves both
 * trees. Create and update share buildJobIntentionPayload, and both throw a localized message when
 * the response holds no JSON object.
 */
package com.mivatix.hulu.core.intention

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbacks
import com.mivatix.hulu.ui.app.PickerNode
import org.json.JSONArray
import org.json.JSONObject

object IntentionApi {
    suspend fun getLocationTree(
        context: Context?,
        language: AppLanguage?,
    ): List<PickerNode> {
        return requestTree(
            context = context,
            path = "/api/v1/locations",
            language = language,
        ) { data ->
            val nestedData = data.optJSONObject("data") ?: data
            nestedData.optJSONArray("items") ?: JSONArray()
        }
    }

    suspend fun getJobPositionTree(
        context: Context?,
        language: AppLanguage?,
    ): List<PickerNode> {
        return requestTree(
            context = context,
            path = "/api/v1/job-position-categories",
            language = language,
        ) { data ->
            val payload = data.optJSONObject("data") ?: data
            val items = payload.optJSONArray("items") ?: JSONArray()
            val transformed = JSONArray()
            for (index in 0 until items.length()) {
                // Entries that aren't JSON objects are skipped, so a mixed array still yields the
                // valid categories.
                val item = items.optJSONObject(index) ?: continue
                transformed.put(
                    JSONObject().apply {
                        // optString returns an empty string for a missing id, and toPickerNode
                        // then falls back to "value" and "id" on the reshaped object.
                        put("code", item.optString("id"))
                        put(
                            "text",
                            JSONObject().apply {
                                // The group_name map is placed under text.translations so
                                // toPickerNode resolves it in its locale order.
                                put(
                                    "translations",
                                    item.optJSONObject("group_name") ?: JSONObject(),
                                )
                            },
                        )
                        // Children are copied unchanged and converted directly by toPickerNode, so
                        // they must already use the code, text, value or name keys.
                        put("children", item.optJSONArray("children") ?: JSONArray())
                    },
                )
            }
            transformed
        }
    }

    /**
     * Returns null rather than throwing when the response data is not a JSON object.
     */
    suspend fun getJobIntention(context: Context?): JobIntentionRemote? {
        return ApiClient.request(
            path = "/api/v1/job_intentions/me",
            context = context,
            method = "GET",
        ) { data -> data as? JSONObject }.data?.let(::toJobIntentionRemote)
    }

    suspend fun updateJobIntention(
        context: Context?,
        language: AppLanguage?,
        expectedPositions: List<String>?,
        expectedSalaryMin: Int? = null,
        expectedSalaryMax: Int? = null,
        expectedLocation: String?,
    ): JobIntentionRemote {
        // The error text falls back to Chinese when no language is given; error throws
        // IllegalStateException if the response has no object.
        val copy = CoreFallbacks.of(language ?: AppLanguage.CHINESE)
        return ApiClient.request(
            path = "/api/v1/job_intentions/me",
            context = context,
            method = "PUT",
            body = buildJobIntentionPayload(
                expectedPositions = expectedPositions,
                expectedSalaryMin = expectedSalaryMin,
                expectedSalaryMax = expectedSalaryMax,
                expectedLocation = expectedLocation,
            ),
            language = language,
        ) { data -> data as? JSONObject }.data?.let(::toJobIntentionRemote)
            ?: error(copy.updateIntentionFailed + copy.responseDataEmptySuffix)
    }

    suspend fun createJobIntention(
        context: Context?,
        language: AppLanguage?,
        expectedPositions: List<String>?,
        expectedSalaryMin: Int? = null,
        expectedSalaryMax: Int? = null,
        expectedLocation: String?,
    ): JobIntentionRemote {
        // Create mirrors update except for the HTTP method and the failure message.
        val copy = CoreFallbacks.of(language ?: AppLanguage.CHINESE)
        return ApiClient.request(
            path = "/api/v1/job_intentions/me",
            context = context,
            method = "POST",
            body = buildJobIntentionPayload(
                expectedPositions = expectedPositions,
                expectedSalaryMin = expectedSalaryMin,
                expectedSalaryMax = expectedSalaryMax,
                expectedLocation = expectedLocation,
            ),
            language = language,
        ) { data -> data as? JSONObject }.data?.let(::toJobIntentionRemote)
            ?: error(copy.createIntentionFailed + copy.responseDataEmptySuffix)
    }

    private fun buildJobIntentionPayload(
        expectedPositions: List<String>?,
        expectedSalaryMin: Int?,
        expectedSalaryMax: Int?,
        expectedLocation: String?,
    ): JSONObject {
        return JSONObject().apply {
            // Blank entries are dropped, and the key is left out entirely if nothing remains. For
            // example, ["Java", " "] sends ["Java"], and ["", " "] sends no key.
            expectedPositions
                ?.filter { it.isNotBlank() }
                ?.takeIf { it.isNotEmpty() }
                ?.let { put("expected_positions", JSONArray(it)) }
            // Salary bounds are always sent, with an explicit JSON null when absent, whereas
            // positions and location are omitted when empty.
            put("expected_salary_min", expectedSalaryMin ?: JSONObject.NULL)
            put("expected_salary_max", expectedSalaryMax ?: JSONObject.NULL)
            expectedLocation
                ?.takeIf { it.isNotBlank() }
                ?.let { put("expected_location", it) }
        }
    }

    private suspend fun requestTree(
        context: Context?,
        path: String,
        language: AppLanguage?,
        arraySelector: (JSONObject) -> JSONArray,
    ): List<PickerNode> {
        // A missing or non-object payload becomes an empty object, so the selector sees no items
        // and the tree is empty.
        val data = ApiClient.request(
            path = path,
            context = context,
            method = "GET",
            language = language,
        ) { item -> item as? JSONObject }.data ?: JSONObject()
        return toPickerNodes(arraySelector(data), language)
    }

    private fun toPickerNodes(array: JSONArray, language: AppLanguage?): List<PickerNode> {
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(toPickerNode(item, language))
            }
        }
    }

    private fun toPickerNode(node: JSONObject, language: AppLanguage?): PickerNode {
        // The app's own locale is tried first. If it equals one of the fixed three, the repeat is
        // only a redundant lookup because the first match wins.
        val locales = listOfNotNull(language?.let(ApiClient::targetLang)) + listOf("zh_CN", "en_US", "km_KH")
        val text = node.optJSONObject("text")
        val translations = node.optJSONObject("text")?.optJSONObject("translations")
        // Label is the first non-blank of text.content, translations (the app language first, then
        // zh_CN, en_US, km_KH), value, name (same locale order), then code, which may itself be empty.
        val value = text?.optString("content")?.takeIf { it.isNotBlank() }
            ?: translations?.let { translationObject ->
                locales.asSequence()
                    .mapNotNull { locale -> translationObject.optString(locale).takeIf(String::isNotBlank) }
                    .firstOrNull()
            }
            ?: node.optString("value").takeIf { it.isNotBlank() }
            ?: node.optJSONObject("name")?.let { names ->
                locales.asSequence()
                    .mapNotNull { locale -> names.optString(locale).takeIf(String::isNotBlank) }
                    .firstOrNull()
            }
            ?: node.optString("code")

        // The id falls back from code to value to id, and becomes an empty string when all three
        // are blank.
        val code = node.optString("code").ifBlank { node.optString("value") }
            .ifBlank { node.optString("id") }
        // Recursion follows the nesting depth of children. A node without a children array becomes
        // a leaf with an empty list.
        val children = toPickerNodes(node.optJSONArray("children") ?: JSONArray(), language)
        return PickerNode(
            id = code,
            label = value,
            children = children,
        )
    }

    private fun toJobIntentionRemote(node: JSONObject): JobIntentionRemote {
        val expectedPositionsArray = node.optJSONArray("expected_positions")
        // Entries are trimmed and empty ones are discarded; a missing array gives an empty list,
        // not null.
        val expectedPositions = expectedPositionsArray?.let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    val position = array.optString(index).trim()
                    if (position.isNotEmpty()) {
                        add(position)
                    }
                }
            }
        }.orEmpty()

        return JobIntentionRemote(
            id = node.optString("id"),
            expectedPositions = expectedPositions,
            expectedSalaryMin = node.optInt("expected_salary_min").takeIf {
                node.has("expected_salary_min") && !node.isNull("expected_salary_min")
            },
            expectedSalaryMax = node.optInt("expected_salary_max").takeIf {
                node.has("expected_salary_max") && !node.isNull("expected_salary_max")
            },
            expectedLocation = node.optString("expected_location").takeIf { it.isNotBlank() && !node.isNull("expected_location") },
        )
    }
}
