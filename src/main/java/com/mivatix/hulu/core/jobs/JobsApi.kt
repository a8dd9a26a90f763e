/*
 * Fetches job-posting data and lookup tables from the REST API and turns the JSON into response
 * models, then into the display-ready `JobPosting` used by the UI. Each `JobsApi` method builds a
 * path and a URL-encoded query string and calls `ApiClient.request` with a parser lambda. When
 * that parser yields nothing, the method substitutes an empty default; `getJdDetail` throws
 * instead. The parsers are null-tolerant extension functions: missing arrays become empty lists,
 * non-object array entries are skipped, and several fields accept alternative key spellings
 * through the `...ByCandidates` helpers. `toJobPosting` then picks labels through ordered fallback
 * chains, and it formats salary, sections and dates.
 */
package com.mivatix.hulu.core.jobs

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPostingFallbacks
import org.json.JSONObject
import com.mivatix.hulu.ui.app.JobPosting
import org.json.JSONArray
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Stateless endpoint wrappers; every call passes `language` through to `ApiClient.request`, and
 * every read returns a model even when the payload is not a JSON object.
 */
object JobsApi {
    /**
     * When the payload is missing or not a JSON object, the parser returns null and all three
     * counts default to zero.
     */
    suspend fun getInteractionCounts(
        context: Context,
        language: AppLanguage,
    ): JdInteractionCounts {
        return ApiClient.request(
            path = "/api/v1/jds/interactions/counts",
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toInteractionCounts()
            },
        ).data ?: JdInteractionCounts(0, 0, 0)
    }

    /**
     * Pages through the jobs attached to one interaction type. The cursor returned in `nextCursor`
     * is fed back as `cursor` to get the next page.
     */
    suspend fun listInteractionJds(
        context: Context,
        language: AppLanguage,
        type: JdInteractionType,
        cursor: String? = null,
        limit: Int? = null,
    ): JdInteractionListData {
        // A blank cursor is left out entirely rather than sent empty. `limit` is sent as given,
        // with no range check.
        val query = buildList {
            cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${it.urlEncode()}") }
            limit?.let { add("limit=$it") }
        }.joinToString("&")
        // For example, cursor "a b" with limit 20 gives
        // ".../interactions/<type.path>?cursor=a+b&limit=20", because URLEncoder form-encodes a
        // space as "+". With neither value set, no "?" is appended.
        val path = buildString {
            append("/api/v1/jds/interactions/")
            append(type.path)
            if (query.isNotBlank()) {
                append("?")
                append(query)
            }
        }
        return ApiClient.request(
            path = path,
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toInteractionListData()
            },
        ).data ?: JdInteractionListData(emptyList(), null)
    }

    /**
     * Returns a zero depth and no groups when the payload cannot be parsed.
     */
    suspend fun getJobPositionCategories(
        context: Context,
        language: AppLanguage,
    ): JobPositionCategoriesResponse {
        return ApiClient.request(
            path = "/api/v1/job-position-categories",
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toJobPositionCategoriesResponse()
            },
        ).data ?: JobPositionCategoriesResponse(0, emptyList())
    }

    /**
     * The same null-to-empty fallback as the other list endpoints; items come from the payload's
     * "items" array.
     */
    suspend fun getHotJobPositionCategories(
        context: Context,
        language: AppLanguage,
    ): HotJobPositionCategoriesResponse {
        return ApiClient.request(
            path = "/api/v1/job-position-categories/hot",
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toHotJobPositionCategoriesResponse()
            },
        ).data ?: HotJobPositionCategoriesResponse(emptyList())
    }

    /**
     * Parsed items default `isActive` to true when the flag is absent or unreadable.
     */
    suspend fun getHotJobPositionCategoryConfigs(
        context: Context,
        language: AppLanguage,
    ): HotJobPositionCategoryConfigsResponse {
        return ApiClient.request(
            path = "/api/v1/job-position-categories/hot-configs",
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toHotJobPositionCategoryConfigsResponse()
            },
        ).data ?: HotJobPositionCategoryConfigsResponse(emptyList())
    }

    /**
     * Passing null, an empty list or only blank keys requests the full configuration without a
     * `keys` filter.
     */
    suspend fun getDictionaryConfig(
        context: Context,
        language: AppLanguage,
        keys: List<String>? = null,
    ): DictionaryConfigResponse {
        // Keys are trimmed, blanks are dropped and duplicates keep their first occurrence. For
        // example, [" city", "city", "", "industry"] becomes "city,industry", and `urlEncode` then
        // sends it as "city%2Cindustry".
        val query = keys
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.distinct()
            ?.takeIf { it.isNotEmpty() }
            ?.joinToString(",")
        val path = if (query == null) {
            "/api/v1/dictionaries/config"
        } else {
            "/api/v1/dictionaries/config?keys=${query.urlEncode()}"
        }
        return ApiClient.request(
            path = path,
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toDictionaryConfigResponse()
            },
        ).data ?: DictionaryConfigResponse(emptyMap(), emptyList(), emptyList(), emptyList(), emptyList())
    }

    /**
     * Country fields stay null and the item list empty when the payload is not an object.
     */
    suspend fun getHotCities(
        context: Context,
        language: AppLanguage,
    ): HotCitiesResponse {
        return ApiClient.request(
            path = "/api/v1/locations/hot",
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toHotCitiesResponse()
            },
        ).data ?: HotCitiesResponse(null, null, emptyList())
    }

    /**
     * Returns the whole nested location tree in one response; children are parsed recursively.
     */
    suspend fun getLocationTree(
        context: Context,
        language: AppLanguage,
    ): LocationTreeResponse {
        return ApiClient.request(
            path = "/api/v1/locations",
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toLocationTreeResponse()
            },
        ).data ?: LocationTreeResponse(null, null, 0, emptyList())
    }

    /**
     * Filters are plain strings passed through as given (any splitting is up to the caller); each
     * blank filter is omitted from the query.
     */
    suspend fun listJds(
        context: Context,
        language: AppLanguage,
        params: ListJdsParams = ListJdsParams(),
    ): JdListData {
        // Parameters are appended in a fixed order: keyword, locations, job_position_tags, cursor,
        // then limit. For example, keyword "dev" with limit 10 gives
        // "/api/v1/jds?keyword=dev&limit=10".
        val query = buildList {
            params.keyword?.takeIf { it.isNotBlank() }?.let { add("keyword=${it.urlEncode()}") }
            params.locations?.takeIf { it.isNotBlank() }?.let { add("locations=${it.urlEncode()}") }
            params.jobPositionTags?.takeIf { it.isNotBlank() }?.let { add("job_position_tags=${it.urlEncode()}") }
            params.cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${it.urlEncode()}") }
            params.limit?.let { add("limit=$it") }
        }.joinToString("&")
        // Without any parameter the bare path is used, so no dangling "?" is sent.
        val path = if (query.isBlank()) "/api/v1/jds" else "/api/v1/jds?$query"
        return ApiClient.request(
            path = path,
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toJdListData()
            },
        ).data ?: JdListData(emptyList(), null)
    }

    /**
     * Unlike the other reads, a missing or non-object payload throws an IllegalStateException
     * (from `error`), carrying the localized empty-detail message, instead of returning a default.
     */
    suspend fun getJdDetail(
        context: Context,
        language: AppLanguage,
        jdId: String,
    ): JdResponse {
        // The id is URL-encoded so that characters such as "/" cannot change the path segment.
        val path = "/api/v1/jds/${jdId.urlEncode()}"
        return ApiClient.request(
            path = path,
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toJdResponse()
            },
        ).data ?: error(JobPostingFallbacks.of(language).emptyDetail)
    }

    /**
     * The result is ignored: the parser returns Unit and only whatever `ApiClient.request` itself
     * raises reaches the caller.
     */
    suspend fun favoriteJd(
        context: Context,
        language: AppLanguage,
        jdId: String,
    ) {
        ApiClient.request(
            path = "/api/v1/jds/${jdId.urlEncode()}/favorite",
            context = context,
            method = "POST",
            language = language,
            parser = {},
        )
    }

    /**
     * Uses the same path as `favoriteJd`; only the HTTP method (DELETE) differs.
     */
    suspend fun unfavoriteJd(
        context: Context,
        language: AppLanguage,
        jdId: String,
    ) {
        ApiClient.request(
            path = "/api/v1/jds/${jdId.urlEncode()}/favorite",
            context = context,
            method = "DELETE",
            language = language,
            parser = {},
        )
    }

    /**
     * The payload is passed to `toJdFavoriteStatus` without a JSON-object cast, because the status
     * may arrive as an object, boolean, number or string; an unrecognised shape yields
     * `isFavorited = false`.
     */
    suspend fun getJdFavoriteStatus(
        context: Context,
        language: AppLanguage,
        jdId: String,
    ): JdFavoriteStatus {
        return ApiClient.request(
            path = "/api/v1/jds/${jdId.urlEncode()}/favorite-status",
            context = context,
            method = "GET",
            language = language,
            parser = { data -> data.toJdFavoriteStatus() },
        ).data ?: JdFavoriteStatus(false)
    }

    /**
     * Contact fields stay null and the operator list empty when no object is returned.
     */
    suspend fun getJdContact(
        context: Context,
        language: AppLanguage,
        jdId: String,
    ): JdContactResponse {
        return ApiClient.request(
            path = "/api/v1/jds/${jdId.urlEncode()}/contact",
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toJdContactResponse()
            },
        ).data ?: JdContactResponse(null, null, null, emptyList())
    }

}

/**
 * Builds the UI model from a parsed job. Location and address labels are each chosen by trying
 * sources in order and taking the first usable one, and the same city and district labels feed
 * `location`, `city` and `district`.
 */
fun JdResponse.toJobPosting(language: AppLanguage): JobPosting {
    val fallbacks = JobPostingFallbacks.of(language)
    val structuredAddress = address?.structured
    // The location code is resolved to a label path; its first label is a city candidate and the
    // labels after it are district candidates.
    val locationLabels = JobLocationLabelCache.resolvePath(code = location, language = language)
    // City falls back from locality to administrative level 1, then the first resolved label, then
    // the raw code made readable by `displayToken`, then the localized unknown-city text.
    // `meaningfulOrNull` makes blank or literal "null" values fall through.
    val cityLabel = structuredAddress?.locality.meaningfulOrNull()
        ?: structuredAddress?.administrativeAreaLevel1.meaningfulOrNull()
        ?: locationLabels.firstOrNull().meaningfulOrNull()
        ?: location?.let(::displayToken)
        ?: fallbacks.unknownCity
    // District falls back from sublocality to administrative level 2, then neighborhood, then the
    // remaining resolved labels joined with no separator, and finally the placeholder "-".
    val districtLabel = structuredAddress?.sublocality.meaningfulOrNull()
        ?: structuredAddress?.administrativeAreaLevel2.meaningfulOrNull()
        ?: structuredAddress?.neighborhood.meaningfulOrNull()
        ?: locationLabels.drop(1).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.joinToString("").meaningfulOrNull()
        ?: "-"
    // The address prefers the free text, then the formatted address, detail and vicinity, then the
    // resolved labels joined with no separator, then the readable code. The last resort is an
    // empty string.
    val addressLabel = address?.text.meaningfulOrNull()
        ?: structuredAddress?.formattedAddress.meaningfulOrNull()
        ?: structuredAddress?.detail.meaningfulOrNull()
        ?: structuredAddress?.vicinity.meaningfulOrNull()
        ?: locationLabels.takeIf { it.isNotEmpty() }?.joinToString("")
        ?: location?.let(::displayToken)
        ?: ""
    // `location` drops blank parts and the "-" placeholder. For example, city "A" with district
    // "-" gives "A", and city "A" with district "B" gives "A B". The summary tries description,
    // then responsibilities, then benefits before the fallback text.
    return JobPosting(
        id = id,
        jobNo = jobNo?.takeIf { it.isNotBlank() },
        title = title.ifBlank { fallbacks.untitledJob },
        company = companyName?.ifBlank { null } ?: fallbacks.defaultEmployer,
        shareLink = shareInfo?.shareLink.takeIf { !it.isNullOrBlank() },
        companyLogo = companyLogo?.takeIf { it.isNotBlank() },
        location = listOf(cityLabel, districtLabel)
            .filter { !it.isNullOrBlank() && it != "-" }
            .joinToString(" "),
        rawLocationCode = location,
        placeId = structuredAddress?.placeId,
        salary = formatSalary(job = this, language = language),
        tags = emptyList(),
        jobTypeCodes = jobPositionTags,
        summary = description?.trim().takeIf { !it.isNullOrBlank() } ?: responsibilities?.trim().takeIf { !it.isNullOrBlank() } ?: benefits?.trim().takeIf { !it.isNullOrBlank() } ?: fallbacks.emptyDescription,
        description = buildDescription(job = this),
        responsibilities = buildResponsibilities(job = this),
        requirements = buildRequirements(job = this, language = language),
        benefits = buildBenefits(job = this),
        publishedLabel = formatPublishedAtLabel(publishedAt, language),
        publishedAtRaw = publishedAt,
        city = cityLabel,
        district = districtLabel,
        recruiterName = contactName?.ifBlank { null } ?: fallbacks.defaultRecruiter,
        recruiterAvatar = "",
        companyAvatar = companyLogo.orEmpty(),
        address = addressLabel,
        phoneNumber = contactPhone.orEmpty(),
        telegramUsername = contactTelegram.orEmpty(),
        latitude = structuredAddress?.latitude,
        longitude = structuredAddress?.longitude,
        recommendedReason = description?.trim().takeIf { !it.isNullOrBlank() } ?: fallbacks.matchedReason,
        reviewer = reviewedByNickname?.ifBlank { null } ?: "hirenest"
    )
}

/**
 * Trims the value and treats an empty result or the literal text "null" in any case as absent. For
 * example, " NULL " gives null and " Ward 3 " gives "Ward 3".
 */
internal fun String?.meaningfulOrNull(): String? {
    val value = this?.trim().orEmpty()
    return value.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}

/**
 * Returns null when the key is missing or explicitly JSON null, so a null is not turned into text.
 * Otherwise the value is read as a string (numbers are converted), and blank strings become null.
 */
private fun JSONObject.optNonBlank(name: String): String? {
    return if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)
}

/**
 * Each dictionary array is optional; a missing one becomes an empty list, and a missing
 * "max_depth" object becomes an empty map.
 */
internal fun JSONObject.toDictionaryConfigResponse(): DictionaryConfigResponse {
    return DictionaryConfigResponse(
        maxDepth = optJSONObject("max_depth")?.toIntMap().orEmpty(),
        jobPosition = optJSONArray("job_position").toDictionaryItems(),
        industry = optJSONArray("industry").toDictionaryItems(),
        jobLocation = optJSONArray("job_location").toDictionaryItems(),
        jdComplaintType = optJSONArray("jd_complaint_type").toDictionaryItems()
    )
}

/**
 * The country code and name are null when absent or blank; `items` holds the flat list of hot
 * cities.
 */
internal fun JSONObject.toHotCitiesResponse(): HotCitiesResponse {
    return HotCitiesResponse(
        countryCode = optNonBlank("country_code"),
        countryName = optNonBlank("country_name"),
        items = optJSONArray("items").toHotCityItems()
    )
}

/**
 * `maxDepth` is 0 when the field is missing or not numeric.
 */
internal fun JSONObject.toLocationTreeResponse(): LocationTreeResponse {
    return LocationTreeResponse(
        countryCode = optNonBlank("country_code"),
        countryName = optNonBlank("country_name"),
        maxDepth = optInt("max_depth", 0),
        items = optJSONArray("items").toLocationTreeItems()
    )
}

/**
 * Groups come from "items"; each group carries its own nested category nodes.
 */
internal fun JSONObject.toJobPositionCategoriesResponse(): JobPositionCategoriesResponse {
    return JobPositionCategoriesResponse(
        maxDepth = optInt("max_depth", 0),
        items = optJSONArray("items").toJobPositionCategoryGroups()
    )
}

/**
 * Each entry that is not a JSON object is skipped through `continue`, so the result can be shorter
 * than the array. The same pattern is used by the other array converters below.
 */
private fun JSONArray?.toDictionaryItems(): List<DictionaryItemResponse> {
    if (this == null) return emptyList()
    val dictionaryItems = mutableListOf<DictionaryItemResponse>()
    for (index in 0 until length()) {
        dictionaryItems += optJSONObject(index)?.toDictionaryItemResponse() ?: continue
    }
    return dictionaryItems
}

private fun JSONArray?.toHotCityItems(): List<HotCityItemResponse> {
    if (this == null) return emptyList()
    val items = mutableListOf<HotCityItemResponse>()
    for (index in 0 until length()) {
        items += optJSONObject(index)?.toHotCityItemResponse() ?: continue
    }
    return items
}

private fun JSONArray?.toLocationTreeItems(): List<LocationTreeItemResponse> {
    if (this == null) return emptyList()
    val items = mutableListOf<LocationTreeItemResponse>()
    for (index in 0 until length()) {
        items += optJSONObject(index)?.toLocationTreeItemResponse() ?: continue
    }
    return items
}

private fun JSONArray?.toJobPositionCategoryGroups(): List<JobPositionCategoryGroup> {
    if (this == null) return emptyList()
    val groups = mutableListOf<JobPositionCategoryGroup>()
    for (index in 0 until length()) {
        groups += optJSONObject(index)?.toJobPositionCategoryGroup() ?: continue
    }
    return groups
}

/**
 * When no "text" object is present, the plain "value" is used as the display content with no
 * translations. Children are parsed recursively with the same converter.
 */
private fun JSONObject.toDictionaryItemResponse(): DictionaryItemResponse {
    return DictionaryItemResponse(
        code = optString("code"),
        value = optString("value"),
        text = optJSONObject("text")?.toI18nText() ?: I18nText(optString("value"), emptyMap()),
        parentId = optNonBlank("parent_id"),
        sortOrder = optInt("sort_order"),
        extra = optJSONObject("extra")?.toDictionaryItemExtra(),
        children = optJSONArray("children").toDictionaryItems()
    )
}

/**
 * The extra block currently carries only the asset list.
 */
private fun JSONObject.toDictionaryItemExtra(): DictionaryItemExtra {
    return DictionaryItemExtra(optJSONArray("assets").toDictionaryItemAssets())
}

/**
 * `type` may be empty, but a blank or absent URL is kept as null so it can be told apart from a
 * real one.
 */
private fun JSONArray?.toDictionaryItemAssets(): List<DictionaryItemAsset> {
    if (this == null) return emptyList()
    val assets = mutableListOf<DictionaryItemAsset>()
    for (index in 0 until length()) {
        val jsonObject = optJSONObject(index) ?: continue
        assets += DictionaryItemAsset(
            type = jsonObject.optString("type"),
            url1x = jsonObject.optNonBlank("url_1x"),
            url2x = jsonObject.optNonBlank("url_2x")
        )
    }
    return assets
}

/**
 * The code doubles as display text when "text" is absent. The place id is read from "place_id"
 * first and from "google_place_id" only when the first is missing or blank.
 */
private fun JSONObject.toHotCityItemResponse(): HotCityItemResponse {
    return HotCityItemResponse(
        code = optString("code"),
        text = optJSONObject("text")?.toI18nText() ?: I18nText(optString("code"), emptyMap()),
        parentCode = optNonBlank("parent_code"),
        level = optInt("level"),
        placeId = optNonBlank("place_id") ?: optNonBlank("google_place_id")
    )
}

/**
 * Same field rules as hot-city items, plus recursive "children", so the tree can be of any depth.
 */
private fun JSONObject.toLocationTreeItemResponse(): LocationTreeItemResponse {
    return LocationTreeItemResponse(
        code = optString("code"),
        text = optJSONObject("text")?.toI18nText() ?: I18nText(optString("code"), emptyMap()),
        parentCode = optNonBlank("parent_code"),
        level = optInt("level"),
        children = optJSONArray("children").toLocationTreeItems(),
        placeId = optNonBlank("place_id") ?: optNonBlank("google_place_id")
    )
}

/**
 * Group names are kept as a translation map keyed by the JSON object's own keys.
 */
private fun JSONObject.toJobPositionCategoryGroup(): JobPositionCategoryGroup {
    return JobPositionCategoryGroup(
        id = optString("id"),
        groupNameTranslations = optJSONObject("group_name")?.toStringMap().orEmpty(),
        sortOrder = optInt("sort_order"),
        children = optJSONArray("children").toJobPositionCategoryNodes()
    )
}

/**
 * Only the "items" array is read from the hot-categories payload.
 */
internal fun JSONObject.toHotJobPositionCategoriesResponse(): HotJobPositionCategoriesResponse {
    return HotJobPositionCategoriesResponse(
        items = optJSONArray("items").toHotJobPositionItems()
    )
}

/**
 * Only the "items" array is read; see `toHotJobPositionCategoryConfigItems` for the item fields.
 */
internal fun JSONObject.toHotJobPositionCategoryConfigsResponse(): HotJobPositionCategoryConfigsResponse {
    return HotJobPositionCategoryConfigsResponse(
        items = optJSONArray("items").toHotJobPositionCategoryConfigItems()
    )
}

/**
 * `isActive` reads "is_active" or "isActive" and defaults to true when neither holds a
 * recognisable boolean. `collection_ids` keeps only non-blank trimmed values.
 */
private fun JSONArray?.toHotJobPositionItems(): List<HotJobPositionItem> {
    if (this == null) return emptyList()
    val items = mutableListOf<HotJobPositionItem>()
    for (index in 0 until length()) {
        val jsonObject = optJSONObject(index) ?: continue
        items += HotJobPositionItem(
            id = jsonObject.optString("id"),
            nameTranslations = jsonObject.optJSONObject("name")?.toStringMap().orEmpty(),
            level = jsonObject.optInt("level"),
            sortOrder = jsonObject.optInt("sort_order"),
            parentGroupId = jsonObject.optNonBlank("parent_group_id"),
            parentGroupName = jsonObject.optJSONObject("parent_group_name")?.toStringMap().orEmpty(),
            collectionIds = jsonObject.optJSONArray("collection_ids").toStringList(),
            imageUrl = jsonObject.optNonBlank("image_url"),
            isActive = jsonObject.optBooleanByCandidates("is_active", "isActive") ?: true
        )
    }
    return items
}

/**
 * Mirrors `toHotJobPositionItems` without level and parent-group fields.
 */
private fun JSONArray?.toHotJobPositionCategoryConfigItems(): List<HotJobPositionCategoryConfigItem> {
    if (this == null) return emptyList()
    val items = mutableListOf<HotJobPositionCategoryConfigItem>()
    for (index in 0 until length()) {
        val jsonObject = optJSONObject(index) ?: continue
        items += HotJobPositionCategoryConfigItem(
            id = jsonObject.optString("id"),
            nameTranslations = jsonObject.optJSONObject("name")?.toStringMap().orEmpty(),
            imageUrl = jsonObject.optNonBlank("image_url"),
            collectionIds = jsonObject.optJSONArray("collection_ids").toStringList(),
            sortOrder = jsonObject.optInt("sort_order"),
            isActive = jsonObject.optBooleanByCandidates("is_active", "isActive") ?: true
        )
    }
    return items
}

/**
 * The children of a category node are parsed as dictionary items, not as further category nodes.
 */
private fun JSONArray?.toJobPositionCategoryNodes(): List<JobPositionCategoryNode> {
    if (this == null) return emptyList()
    val nodes = mutableListOf<JobPositionCategoryNode>()
    for (index in 0 until length()) {
        val jsonObject = optJSONObject(index) ?: continue
        nodes += JobPositionCategoryNode(
            id = jsonObject.optString("id"),
            nameTranslations = jsonObject.optJSONObject("name")?.toStringMap().orEmpty(),
            sortOrder = jsonObject.optInt("sort_order"),
            children = jsonObject.optJSONArray("children").toDictionaryItems()
        )
    }
    return nodes
}

/**
 * A missing "content" becomes an empty string and missing "translations" an empty map.
 */
private fun JSONObject.toI18nText(): I18nText {
    return I18nText(
        content = optString("content"),
        translations = optJSONObject("translations")?.toStringMap().orEmpty()
    )
}

/**
 * Every key is kept; `optString` converts non-string values to text.
 */
private fun JSONObject.toStringMap(): Map<String, String> {
    return keys().asSequence().associateWith(::optString)
}

/**
 * Every key is kept; `optInt` gives 0 for values that are not numeric.
 */
private fun JSONObject.toIntMap(): Map<String, Int> {
    return keys().asSequence().associateWith(::optInt)
}

/**
 * A missing or blank "next_cursor" becomes null, which callers can take as the last page.
 */
internal fun JSONObject.toJdListData(): JdListData {
    return JdListData(
        list = optJSONArray("list").toJdResponses(),
        nextCursor = optNonBlank("next_cursor")
    )
}

/**
 * Each count takes the first key, among the listed spellings, that holds a readable integer, and 0
 * otherwise.
 */
internal fun JSONObject.toInteractionCounts(): JdInteractionCounts {
    return JdInteractionCounts(
        contactedCount = optIntByCandidates("contacted_count", "contacted", "contactedCount"),
        viewedCount = optIntByCandidates("viewed_count", "viewed", "viewedCount"),
        favoritedCount = optIntByCandidates("favorited_count", "favorited", "favoritedCount", "favorite_count")
    )
}

/**
 * The list may be flat or grouped; `toInteractionRecords` flattens both into one list in payload
 * order.
 */
internal fun JSONObject.toInteractionListData(): JdInteractionListData {
    return JdInteractionListData(
        list = optJSONArray("list").toInteractionRecords(),
        nextCursor = optNonBlank("next_cursor")
    )
}

/**
 * Non-object entries are dropped; each remaining entry is parsed in full by `toJdResponse`.
 */
private fun JSONArray?.toJdResponses(): List<JdResponse> {
    if (this == null) return emptyList()
    val responses = mutableListOf<JdResponse>()
    for (index in 0 until length()) {
        responses += optJSONObject(index)?.toJdResponse() ?: continue
    }
    return responses
}

/**
 * The order of the result follows the payload: groups are expanded in place.
 */
private fun JSONArray?.toInteractionRecords(): List<JdInteractionRecord> {
    if (this == null) return emptyList()
    val records = mutableListOf<JdInteractionRecord>()
    for (index in 0 until length()) {
        val jsonObject = optJSONObject(index) ?: continue
        // Entries may be date groups holding their records under "items".
        val nestedItems = jsonObject.optJSONArray("items")
        // The group's "date", or else its "title", is handed to every record in it as a fallback
        // timestamp. Entries inside a group are not checked for deeper groups.
        if (nestedItems != null) {
            records += nestedItems.toInteractionRecords(groupDate = jsonObject.optStringByCandidates("date", "title"))
        } else {
            records += jsonObject.toInteractionRecord()
        }
    }
    return records
}

/**
 * Overload used only for entries inside a group; each entry becomes one record carrying the
 * group's date.
 */
private fun JSONArray?.toInteractionRecords(groupDate: String?): List<JdInteractionRecord> {
    if (this == null) return emptyList()
    val records = mutableListOf<JdInteractionRecord>()
    for (index in 0 until length()) {
        val jsonObject = optJSONObject(index) ?: continue
        records += jsonObject.toInteractionRecord(groupDate = groupDate)
    }
    return records
}

/**
 * Required-looking fields such as id, title, publish status and timestamps use `optString`, so
 * they become "" rather than null when missing. Optional fields become null through `optNonBlank`,
 * `optDoubleOrNull` or `optBooleanOrNull`.
 */
internal fun JSONObject.toJdResponse(): JdResponse {
    return JdResponse(
        id = optString("id"),
        jobNo = optNonBlank("job_no"),
        title = optString("title"),
        companyId = optNonBlank("company_id"),
        companyName = optNonBlank("company_name"),
        companyLogo = optNonBlank("company_logo"),
        salaryMin = optDoubleOrNull("salary_min"),
        salaryMax = optDoubleOrNull("salary_max"),
        salaryTimeUnit = optNonBlank("salary_time_unit"),
        salarySettlementUnit = optNonBlank("salary_settlement_unit"),
        employmentType = optNonBlank("employment_type"),
        location = optNonBlank("location"),
        address = optJSONObject("address")?.toJdAddressResponse(),
        educationLevel = optNonBlank("education_level"),
        jobPositionTags = optJSONArray("job_position_tags").toStringList(),
        description = optNonBlank("description"),
        requirements = optNonBlank("requirements"),
        responsibilities = optNonBlank("responsibilities"),
        benefits = optNonBlank("benefits"),
        publishStatus = optString("publish_status"),
        publishedAt = optNonBlank("published_at"),
        contactName = optNonBlank("contact_name"),
        contactPhone = optNonBlank("contact_phone"),
        contactTelegram = optNonBlank("contact_telegram"),
        shareInfo = optJSONObject("share_info")?.toJdShareInfoResponse(),
        reviewedByNickname = optNonBlank("reviewed_by_nickname"),
        createdAt = optString("created_at"),
        updatedAt = optString("updated_at")
    )
}

/**
 * Both fields are null when absent or blank.
 */
private fun JSONObject.toJdShareInfoResponse(): JdShareInfoResponse {
    return JdShareInfoResponse(
        shareLink = optNonBlank("share_link"),
        shareTitle = optNonBlank("share_title")
    )
}

/**
 * `groupDate` is only used when the record itself carries none of the timestamp keys.
 */
private fun JSONObject.toInteractionRecord(groupDate: String? = null): JdInteractionRecord {
    // The job is either nested under one of these keys or is the record itself.
    val jobObject = listOf("", "job", "item")
        .asSequence()
        .mapNotNull(::optJSONObject)
        .firstOrNull()
        ?: this
    // The timestamp comes from the first non-blank record-level key in the listed order, then the
    // group date, then the job's own updated_at or created_at. It stays null if all of these are
    // missing.
    return JdInteractionRecord(
        job = jobObject.toJdResponse(),
        interactedAt = optStringByCandidates(
            "interaction_at",
            "interacted_at",
            "contacted_at",
            "viewed_at",
            "favorited_at",
            "created_at",
            "updated_at"
        ) ?: groupDate?.takeIf(String::isNotBlank) ?: jobObject.optStringByCandidates("updated_at", "created_at")
    )
}

/**
 * `isVerified` is null unless the JSON holds a real boolean.
 */
private fun JSONObject.toJdAddressResponse(): JdAddressResponse {
    return JdAddressResponse(
        text = optNonBlank("text"),
        source = optNonBlank("source"),
        structured = optJSONObject("structured")?.toJdAddressStructured(),
        isVerified = optBooleanOrNull("is_verified")
    )
}

/**
 * Coordinates are parsed leniently through `optDoubleOrNull`, so numeric strings are accepted too.
 * The nested viewport is null when absent.
 */
private fun JSONObject.toJdAddressStructured(): JdAddressStructured {
    return JdAddressStructured(
        name = optNonBlank("name"),
        route = optNonBlank("route"),
        detail = optNonBlank("detail"),
        country = optNonBlank("country"),
        premise = optNonBlank("premise"),
        latitude = optDoubleOrNull("latitude"),
        locality = optNonBlank("locality"),
        placeId = optNonBlank("place_id"),
        rawData = optNonBlank("raw_data"),
        vicinity = optNonBlank("vicinity"),
        viewport = optJSONObject("viewport")?.toJdAddressViewport(),
        longitude = optDoubleOrNull("longitude"),
        geocodedAt = optNonBlank("geocoded_at"),
        postalCode = optNonBlank("postal_code"),
        sublocality = optNonBlank("sublocality"),
        neighborhood = optNonBlank("neighborhood"),
        locationType = optNonBlank("location_type"),
        partialMatch = optBooleanOrNull("partial_match"),
        streetNumber = optNonBlank("street_number"),
        formattedAddress = optNonBlank("formatted_address"),
        administrativeAreaLevel1 = optNonBlank("administrative_area_level_1"),
        administrativeAreaLevel2 = optNonBlank("administrative_area_level_2")
    )
}

/**
 * Each bound is independently nullable.
 */
private fun JSONObject.toJdAddressViewport(): JdAddressViewport {
    return JdAddressViewport(
        east = optDoubleOrNull("east"),
        west = optDoubleOrNull("west"),
        north = optDoubleOrNull("north"),
        south = optDoubleOrNull("south")
    )
}

/**
 * The operator list drops entries without a phone number; see `toContactPhoneOperatorItems`.
 */
internal fun JSONObject.toJdContactResponse(): JdContactResponse {
    return JdContactResponse(
        contactName = optNonBlank("contact_name"),
        contactPhone = optNonBlank("contact_phone"),
        contactTelegram = optNonBlank("contact_telegram"),
        contactPhoneOperatorItems = optJSONArray("contact_phone_operator_items").toContactPhoneOperatorItems()
    )
}

/**
 * Both snake_case and camelCase keys are accepted for each field.
 */
private fun JSONArray?.toContactPhoneOperatorItems(): List<ContactPhoneOperatorItem> {
    if (this == null) return emptyList()
    val items = mutableListOf<ContactPhoneOperatorItem>()
    for (index in 0 until length()) {
        val jsonObject = optJSONObject(index) ?: continue
        // The camelCase key is only consulted when the snake_case value is empty after trimming.
        val phoneNumber = jsonObject.optString("phone_number").trim().ifEmpty {
            jsonObject.optString("phoneNumber").trim()
        }
        // An entry with no usable phone number is dropped rather than kept empty.
        if (phoneNumber.isEmpty()) continue
        // A blank icon URL becomes null, so a present icon can be checked with a simple null test.
        val operatorIconUrl = jsonObject.optString("operator_icon_url").trim().ifEmpty {
            jsonObject.optString("operatorIconUrl").trim()
        }.takeIf { it.isNotEmpty() }
        items += ContactPhoneOperatorItem(
            operatorIconUrl = operatorIconUrl,
            phoneNumber = phoneNumber
        )
    }
    return items
}

/**
 * Accepts the several shapes the status may take. Numbers count as true when non-zero, and strings
 * only when they are "true" in any case or exactly "1". An object with no recognisable key gives
 * false, and any other type gives null.
 */
internal fun Any?.toJdFavoriteStatus(): JdFavoriteStatus? {
    return when (this) {
        is JSONObject -> JdFavoriteStatus(
            isFavorited = optBooleanByCandidates(
                "is_favorited",
                "favorited",
                "isFavorited",
                "favorite_status",
                "favoriteStatus"
            ) ?: false
        )
        is Boolean -> JdFavoriteStatus(isFavorited = this)
        is Number -> JdFavoriteStatus(isFavorited = toInt() != 0)
        is String -> JdFavoriteStatus(isFavorited = equals("true", ignoreCase = true) || this == "1")
        else -> null
    }
}

/**
 * Values are trimmed and empty ones are dropped; non-string entries are kept in their `optString`
 * text form.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val values = mutableListOf<String>()
    for (index in 0 until length()) {
        val value = optString(index).trim()
        if (value.isNotEmpty()) {
            values += value
        }
    }
    return values
}

/**
 * The value is converted through its text form, so both 12.5 and "12.5" give 12.5. JSON null, a
 * missing key or unparseable text give null.
 */
private fun JSONObject.optDoubleOrNull(name: String): Double? {
    return opt(name)
        ?.takeIf { it != JSONObject.NULL }
        ?.toString()
        ?.toDoubleOrNull()
}

/**
 * Only a real JSON boolean counts; the string "true" gives null here.
 */
private fun JSONObject.optBooleanOrNull(name: String): Boolean? {
    return (opt(name)?.takeIf { it != JSONObject.NULL } as? Boolean)
}

/**
 * Returns the first non-blank value in the order given; a key holding JSON null is read as the
 * text "null", which is not blank.
 */
private fun JSONObject.optStringByCandidates(vararg names: String): String? {
    for (name in names) {
        val value = optString(name)
        if (value.isNotBlank()) {
            return value
        }
    }
    return null
}

/**
 * Missing or null keys are skipped. Numbers are truncated by `toInt`, and a string that does not
 * parse falls through to the next key. For example, {"contacted": "x", "contactedCount": 3} gives
 * 3, and no usable key gives 0.
 */
private fun JSONObject.optIntByCandidates(vararg names: String): Int {
    for (name in names) {
        if (!has(name) || isNull(name)) continue
        when (val value = opt(name)) {
            is Number -> return value.toInt()
            is String -> value.toIntOrNull()?.let { return it }
        }
    }
    return 0
}

/**
 * Strings are only accepted as "true"/"false" in any case or "1"/"0". Any other string falls
 * through to the next candidate, and if none match the result is null so callers can choose the
 * default.
 */
private fun JSONObject.optBooleanByCandidates(vararg names: String): Boolean? {
    for (name in names) {
        if (!has(name) || isNull(name)) continue
        when (val value = opt(name)) {
            is Boolean -> return value
            is Number -> return value.toInt() != 0
            is String -> {
                when {
                    value.equals("true", ignoreCase = true) -> return true
                    value.equals("false", ignoreCase = true) -> return false
                    value == "1" -> return true
                    value == "0" -> return false
                }
            }
        }
    }
    return null
}

/**
 * The salary text is built from the min and max values plus a localized period suffix taken from
 * the time unit only.
 */
private fun formatSalary(job: JdResponse, language: AppLanguage): String {
    val fallbacks = JobPostingFallbacks.of(language)
    // `toInt` truncates toward zero, so 1500.9 becomes 1500.
    val min = job.salaryMin?.toInt()
    val max = job.salaryMax?.toInt()
    // The unit is compared in lowercase; an unknown or missing unit gives no suffix.
    val suffix = when (job.salaryTimeUnit?.lowercase()) {
        "day", "daily" -> fallbacks.salaryPerDay
        "hour", "hourly" -> fallbacks.salaryPerHour
        "month", "monthly" -> fallbacks.salaryPerMonth
        else -> ""
    }
    // For example, min 100.0 and max 200.0 give "$100-$200" followed by the suffix, min equal to
    // max gives "$100", and only one bound gives that bound alone. With neither, the negotiable
    // text is used.
    return when {
        min != null && max != null && min != max -> "$$min-$$max$suffix"
        min != null -> "$$min$suffix"
        max != null -> "$$max$suffix"
        else -> fallbacks.negotiableSalary
    }
}

/**
 * The requirement text is split into items on newlines and semicolons. Pieces are trimmed, empty
 * ones dropped and duplicates removed keeping first order, so "A;B\nA" gives [A, B].
 */
private fun buildRequirements(job: JdResponse, language: AppLanguage): List<String> {
    return listOfNotNull(job.requirements)
        .joinToString("\n")
        .split("\n", ";")
        .map { it.trim().trimStart(*charArrayOf()) }
        .filter(String::isNotEmpty)
        .distinct()
}

/**
 * Same splitting as requirements; the text is trimmed first so whitespace-only text returns no
 * items.
 */
private fun buildResponsibilities(job: JdResponse): List<String> {
    val text = job.responsibilities?.trim().orEmpty()

    if (text.isEmpty()) return emptyList()
    return text
        .split("\n", ";")
        .map { it.trim().trimStart(*charArrayOf()) }
        .filter(String::isNotEmpty)
        .distinct()
}

/**
 * Only trims; the text is not split into items.
 */
private fun buildDescription(job: JdResponse): String {
    return job.description?.trim().orEmpty()
}

/**
 * Same splitting and de-duplication as responsibilities; for example "Meals; Bonus" gives [Meals,
 * Bonus].
 */
private fun buildBenefits(job: JdResponse): List<String> {
    val text = job.benefits?.trim().orEmpty()

    if (text.isEmpty()) return emptyList()
    return text
        .split("\n", ";")
        .map { it.trim().trimStart(*charArrayOf()) }
        .filter(String::isNotEmpty)
        .distinct()
}

/**
 * Lowercases each token and capitalises its first character using the device locale. When the
 * result is blank, the original raw text is returned instead.
 */
private fun displayToken(raw: String): String {
    return raw
        .split(*charArrayOf())
        .filter(String::isNotBlank)
        .joinToString(" ") { token ->
            token.lowercase(Locale.getDefault()).replaceFirstChar { char ->
                char.titlecase(Locale.getDefault())
            }
        }
        .ifBlank { raw }
}

/**
 * Turns an ISO-8601 timestamp with offset into a group heading: the today or yesterday label, or
 * the date as yyyy-MM-dd.
 */
fun formatInteractionGroupTitle(value: String?, todayLabel: String, yesterdayLabel: String): String {
    // A null or blank value is labelled today.
    val text = value?.trim()?.takeIf(String::isNotBlank) ?: return todayLabel
    // Text that does not parse as an offset date-time is also labelled today instead of failing.
    val dateTime = runCatching { OffsetDateTime.parse(text) }.getOrNull() ?: return todayLabel
    val date = dateTime.toLocalDate()
    // "Today" is computed in the timestamp's own offset, so the date comparison does not depend on
    // the device time zone.
    val today = OffsetDateTime.now(dateTime.offset).toLocalDate()
    // For example, with today 2-Mar in that offset, a timestamp on 1-Mar gives the yesterday
    // label, and one on 27-Feb gives "yyyy-MM-dd" text.
    return when (date) {
        today -> todayLabel
        today.minusDays(1) -> yesterdayLabel
        else -> DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.getDefault()).format(date)
    }
}

/**
 * Uses form encoding in UTF-8, which turns a space into "+" and reserved characters into percent
 * escapes.
 */
internal fun String.urlEncode(): String {
    return URLEncoder.encode(this, Charsets.UTF_8.name())
}
