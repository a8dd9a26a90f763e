/*
 * Fetches either the formatted address or the coordinates of one place from the Places Details
 * endpoint, for a place id and app language. Each public method normalizes the id and checks its
 * own in-memory cache. On a miss it sends a GET whose field mask asks for just that field, then
 * parses the JSON body and caches any non-null result. A non-2xx status raises ApiException, and
 * the connection is disconnected afterwards in every case.
 */
package com.mivatix.hulu.core.jobs

import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.network.ApiException
import com.mivatix.hulu.ui.app.AppLanguage
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object GooglePlaceDetailsApi {
    private const val FIELD_MASK_ADDRESS = "formattedAddress"
    private const val FIELD_MASK_LOCATION = "location"

    /**
     * Neither cache map is changed in place: a writer assigns a new map built with +, so a reader
     * always sees a whole map. Entries are keyed per place and language.
     */
    @Volatile
    private var addressCache: Map<String, String> = emptyMap()

    @Volatile
    private var locationCache: Map<String, GooglePlaceLatLng> = emptyMap()

    // Accepts both bare place ids and "places/<id>" resource names.
    fun normalizePlaceId(raw: String): String {
        val trimmed = raw.trim()
        // Example: " places/abc " becomes "abc". An id that is only whitespace becomes empty, and
        // callers then return null.
        return if (trimmed.startsWith("places/")) {
            trimmed.removePrefix("places/").trim()
        } else {
            trimmed
        }
    }

    private fun encodePathPlaceId(placeId: String): String {
        // URLEncoder encodes a space as '+', which a path reads literally, so it is rewritten as
        // %20. For example, "a b" becomes "a+b", then "a%20b".
        return URLEncoder.encode(placeId, StandardCharsets.UTF_8.name()).replace("+", "%20")
    }

    private fun buildDetailsUrl(placeId: String, language: AppLanguage): String {
        val encodedId = encodePathPlaceId(normalizePlaceId(placeId))
        val lang = toGooglePlacesLanguageCode(language)
        // Trimming trailing slashes from the base URL avoids a double slash before v1. Normalizing
        // the id again does no harm because normalizing is idempotent.
        return "${AppConfig.current.placesBaseUrl.trimEnd('/')}/v1/places/$encodedId?languageCode=$lang"
    }

    suspend fun getFormattedAddress(placeId: String, language: AppLanguage): String? = withContext(Dispatchers.IO) {
        val normalizedId = normalizePlaceId(placeId)
        if (normalizedId.isEmpty()) return@withContext null
        val cacheKey = buildCacheKey(normalizedId, language)
        // A hit skips the network. Only non-blank addresses are stored, so a missing address or a
        // failure is retried on the next call.
        addressCache[cacheKey]?.let { return@withContext it }
        val apiKey = "YOUR_GOOGLE_MAPS_API_KEY".trim()
        if (apiKey.isEmpty()) return@withContext null
        val url = buildDetailsUrl(normalizedId, language)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.doInput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        connection.setRequestProperty("X-Goog-FieldMask", FIELD_MASK_ADDRESS)
        try {
            val statusCode = connection.responseCode
            val body = readBody(connection)
            // On a failed status, error.message from the body is used when it is present and
            // non-blank. Otherwise, including for an empty or non-JSON body, a generic message is
            // thrown along with the status code.
            if (statusCode !in 200..299) {
                val msg = runCatching { JSONObject(body) }
                    .getOrNull()
                    ?.optJSONObject("error")
                    ?.optString("message")
                    ?.takeIf { it.isNotBlank() }
                    ?: "Google Place Details request failed"
                throw ApiException(msg, statusCode)
            }
            // A body that is not JSON, or has no non-blank formattedAddress, gives null rather
            // than an exception.
            val address = runCatching { JSONObject(body) }
                .getOrNull()
                ?.optString("formattedAddress")
                ?.takeIf { it.isNotBlank() }
            if (address != null) {
                addressCache = addressCache + (cacheKey to address)
            }
            address
        } finally {
            connection.disconnect()
        }
    }

    suspend fun getPlaceLatLng(placeId: String, language: AppLanguage): GooglePlaceLatLng? = withContext(Dispatchers.IO) {
        val normalizedId = normalizePlaceId(placeId)
        if (normalizedId.isEmpty()) return@withContext null
        val cacheKey = buildCacheKey(normalizedId, language)
        locationCache[cacheKey]?.let { return@withContext it }
        val apiKey = "YOUR_GOOGLE_MAPS_API_KEY".trim()
        if (apiKey.isEmpty()) return@withContext null
        val url = buildDetailsUrl(normalizedId, language)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.doInput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        connection.setRequestProperty("X-Goog-FieldMask", FIELD_MASK_LOCATION)
        try {
            val statusCode = connection.responseCode
            val body = readBody(connection)
            if (statusCode !in 200..299) {
                val msg = runCatching { JSONObject(body) }
                    .getOrNull()
                    ?.optJSONObject("error")
                    ?.optString("message")
                    ?.takeIf { it.isNotBlank() }
                    ?: "Google Place Details request failed"
                throw ApiException(msg, statusCode)
            }
            val location = runCatching { JSONObject(body) }
                .getOrNull()
                ?.optJSONObject("location")
            // optDouble returns NaN for a missing or non-numeric key, so NaN is treated as absent.
            // Both coordinates must be present, or null is returned and nothing is cached.
            val lat = location?.optDouble("latitude")?.takeIf { !it.isNaN() }
            val lng = location?.optDouble("longitude")?.takeIf { !it.isNaN() }
            val result = if (lat != null && lng != null) {
                GooglePlaceLatLng(lat, lng)
            } else {
                null
            }
            if (result != null) {
                locationCache = locationCache + (cacheKey to result)
            }
            result
        } finally {
            connection.disconnect()
        }
    }

    private fun buildCacheKey(placeId: String, language: AppLanguage): String {
        // The key joins language and id, as in "v2:<code>:abc", so the same place is cached
        // separately for each language.
        return "v2:${language.code}:$placeId"
    }

    private fun toGooglePlacesLanguageCode(language: AppLanguage): String {
        // The when has no else, so a new AppLanguage value will not compile until it is given a
        // Places code here.
        return when (language) {
            AppLanguage.CHINESE -> "zh-CN"
            AppLanguage.ENGLISH -> "en"
            AppLanguage.KHMER -> "km"
        }
    }

    private fun readBody(connection: HttpURLConnection): String {
        // A successful body comes from inputStream and an error body from errorStream. errorStream
        // can be null, which gives an empty string that later parsing turns into null or the
        // generic error.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return stream?.use { inputStream -> inputStream.readStream() }.orEmpty()
    }

    /**
     * Lines are joined without separators. JSON still parses because line breaks there are only
     * whitespace between tokens.
     */
    private fun InputStream.readStream(): String = BufferedReader(InputStreamReader(this)).use { reader ->
        buildString {
            var line = reader.readLine()
            while (line != null) {
                append(line)
                line = reader.readLine()
            }
        }
    }
}
