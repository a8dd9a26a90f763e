package com.mivatix.hulu.core.jobs

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPostingFallbacks
import org.json.JSONObject

/**
 * Every call except getJdDetail turns a missing or non-object payload into an empty default, so
 * callers see "nothing" rather than an error for malformed data.
 */
object JobsApi {
    suspend fun getInteractionCounts(
        context: Context,
        language: AppLanguage,
    ): JdInteractionCounts {
        return ApiClient.request(
            path = "/api/v1/jds/interactions/counts",
            context = context,
            method = "GET",
            language = language,
            transform = { data ->
                (data as? JSONObject)?.toInteractionCounts()
            },
        ).data ?: JdInteractionCounts(0, 0, 0)
    }

    suspend fun listInteractionJds(
        context: Context,
        language: AppLanguage,
        type: JdInteractionType,
        cursor: String? = null,
        limit: Int? = null,
    ): JdInteractionListData {
        val query = buildList {
            // A blank cursor is treated as no cursor. The limit is sent as given, so zero or
            // negative values reach the server unchecked.
            cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${it.urlEncode()}") }
            limit?.let { add("limit=$it") }
        }.joinToString("&")
        val path = buildString {
            append("/api/v1/jds/interactions/")
            append(type.path)
            // The "?" is added only when at least one parameter survived, so a call with no cursor
            // or limit hits the bare type path.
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
            transform = { data ->
                (data as? JSONObject)?.toInteractionListData()
            },
        ).data ?: JdInteractionListData(emptyList(), null)
    }

    suspend fun getJobPositionCategories(
        context: Context,
        language: AppLanguage,
    ): JobPositionCategoriesResponse {
        return ApiClient.request(
            path = "/api/v1/job-position-categories",
            context = context,
            method = "GET",
            language = language,
            transform = { data ->
                (data as? JSONObject)?.toJobPositionCategoriesResponse()
            },
        ).data ?: JobPositionCategoriesResponse(0, emptyList())
    }

    suspend fun getHotJobPositionCategories(
        context: Context,
        language: AppLanguage,
    ): HotJobPositionCategoriesResponse {
        return ApiClient.request(
            path = "/api/v1/job-position-categories/hot",
            context = context,
            method = "GET",
            language = language,
            transform = { data ->
                (data as? JSONObject)?.toHotJobPositionCategoriesResponse()
            },
        ).data ?: HotJobPositionCategoriesResponse(emptyList())
    }

    suspend fun getHotJobPositionCategoryConfigs(
        context: Context,
        language: AppLanguage,
    ): HotJobPositionCategoryConfigsResponse {
        return ApiClient.request(
            path = "/api/v1/job-position-categories/hot-configs",
            context = context,
            method = "GET",
            language = language,
            transform = { data ->
                (data as? JSONObject)?.toHotJobPositionCategoryConfigsResponse()
            },
        ).data ?: HotJobPositionCategoryConfigsResponse(emptyList())
    }

    suspend fun getDictionaryConfig(
        context: Context,
        language: AppLanguage,
        keys: List<String>? = null,
    ): DictionaryConfigResponse {
        // Keys are trimmed, blanks dropped and duplicates removed in first-seen order, then sent
        // as one encoded value: [" a", "b", "a", ""] becomes "a,b". A null or all-blank list omits
        // the query entirely.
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
            transform = { data ->
                (data as? JSONObject)?.toDictionaryConfigResponse()
            },
        ).data ?: DictionaryConfigResponse(emptyMap(), emptyList(), emptyList(), emptyList(), emptyList())
    }

    suspend fun getHotCities(
        context: Context,
        language: AppLanguage,
    ): HotCitiesResponse {
        return ApiClient.request(
            path = "/api/v1/locations/hot",
            context = context,
            method = "GET",
            language = language,
            transform = { data ->
                (data as? JSONObject)?.toHotCitiesResponse()
            },
        ).data ?: HotCitiesResponse(null, null, emptyList())
    }

    suspend fun getLocationTree(
        context: Context,
        language: AppLanguage,
    ): LocationTreeResponse {
        return ApiClient.request(
            path = "/api/v1/locations",
            context = context,
            method = "GET",
            language = language,
            transform = { data ->
                (data as? JSONObject)?.toLocationTreeResponse()
            },
        ).data ?: LocationTreeResponse(null, null, 0, emptyList())
    }

    suspend fun listJds(
        context: Context,
        language: AppLanguage,
        params: ListJdsParams = ListJdsParams(),
    ): JdListData {
        // Each filter is skipped when null or blank and URL-encoded otherwise; parameters always
        // appear in this fixed order.
        val query = buildList {
            params.keyword?.takeIf { it.isNotBlank() }?.let { add("keyword=${it.urlEncode()}") }
            params.locations?.takeIf { it.isNotBlank() }?.let { add("locations=${it.urlEncode()}") }
            params.jobPositionTags?.takeIf { it.isNotBlank() }?.let { add("job_position_tags=${it.urlEncode()}") }
            params.cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${it.urlEncode()}") }
            params.limit?.let { add("limit=$it") }
        }.joinToString("&")
        val path = if (query.isBlank()) "/api/v1/jds" else "/api/v1/jds?$query"
        return ApiClient.request(
            path = path,
            context = context,
            method = "GET",
            language = language,
            transform = { data ->
                (data as? JSONObject)?.toJdListData()
            },
        ).data ?: JdListData(emptyList(), null)
    }

    suspend fun getJdDetail(
        context: Context,
        language: AppLanguage,
        jdId: String,
    ): JdResponse {
        // The id is encoded before being placed in the path, as it is for the favorite and contact
        // calls below.
        val path = "/api/v1/jds/${jdId.urlEncode()}"
        // No empty fallback exists for a detail, so a missing or non-object payload throws
        // IllegalStateException carrying the localized emptyDetail text instead of returning a
        // value.
        return ApiClient.request(
            path = path,
            context = context,
            method = "GET",
            language = language,
            transform = { data ->
                (data as? JSONObject)?.toJdResponse()
            },
        ).data ?: error(JobPostingFallbacks.of(language).emptyDetail)
    }

    suspend fun favoriteJd(
        context: Context,
        language: AppLanguage,
        jdId: String,
    ) {
        // Favoriting and unfavoriting share one path and differ only by method; the empty
        // transform drops any response body, so success is signalled only by returning normally.
        ApiClient.request(
            path = "/api/v1/jds/${jdId.urlEncode()}/favorite",
            context = context,
            method = "POST",
            language = language,
            transform = {},
        )
    }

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
            transform = {},
        )
    }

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
            transform = { data -> data.toJdFavoriteStatus() },
        ).data ?: JdFavoriteStatus(false)
    }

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
            transform = { data ->
                (data as? JSONObject)?.toJdContactResponse()
            },
        ).data ?: JdContactResponse(null, null, null, emptyList())
    }

}
