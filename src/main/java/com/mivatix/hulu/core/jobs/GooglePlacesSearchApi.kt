/*
 * Sends Places API v1 text and nearby searches as HTTP POST requests and turns the JSON replies
 * into GooglePlaceSummary lists. Both public searches trim or clamp their inputs, build a JSON
 * body, and hand it on the IO dispatcher to postPlacesJson. postPlacesJson sets the headers,
 * writes the body, checks the status and parses each place through parsePlace. Base URLs are read
 * from AppConfig.current on every access, so a config change applies to the next request. A
 * non-2xx reply raises ApiException, while an unparseable 2xx body yields an empty list.
 */
package com.mivatix.hulu.core.jobs

import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.network.ApiException
import com.mivatix.hulu.ui.app.AppLanguage
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Google Places API: Text Search + Nearby Search.
 */
object GooglePlacesSearchApi {
    /**
     * These are getters rather than stored values, and trimEnd removes trailing slashes so a base
     * ending in / still gives one slash before v1.
     */
    private val SEARCH_TEXT_URL: String get() = "${AppConfig.current.placesBaseUrl.trimEnd('/')}/v1/places:searchText"
    private val SEARCH_NEARBY_URL: String get() = "${AppConfig.current.placesBaseUrl.trimEnd('/')}/v1/places:searchNearby"
    /**
     * Sent as the X-Goog-FieldMask header, so the reply carries only these fields, which are the
     * ones parsePlace reads.
     */
    private const val FIELD_MASK =
        "places.id,places.name,places.displayName,places.formattedAddress,places.location"
    private const val RANK_PREFERENCE_DISTANCE = "DISTANCE"

    suspend fun searchText(
        query: String,
        language: AppLanguage,
        biasCenter: GooglePlaceLatLng?,
        biasRadiusMeters: Double = 50_000.0,
        pageSize: Int = 15,
    ): List<GooglePlaceSummary> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // A blank or whitespace-only query returns an empty list without any network call.
        if (q.isEmpty()) return@withContext emptyList()
        val key = "YOUR_GOOGLE_PLACES_API_KEY".trim()
        if (key.isEmpty()) return@withContext emptyList()

        val body = JSONObject()
            .put("textQuery", q)
            .put("pageSize", pageSize.coerceIn(1, 20))
            .put("languageCode", language.toGooglePlacesLanguageCode())
        // locationBias only favours nearby results, and its radius is clamped to 500..50,000 m, so
        // a 100 m request is sent as 500.
        if (biasCenter != null) {
            body.put(
                "locationBias",
                JSONObject().put(
                    "circle",
                    JSONObject()
                        .put("center", latLngJson(biasCenter.latitude, biasCenter.longitude))
                        .put("radius", biasRadiusMeters.coerceIn(500.0, 50_000.0)),
                ),
            )
        }
        postPlacesJson(
            url = SEARCH_TEXT_URL,
            apiKey = key,
            body = body.toString(),
        )
    }

    /**
     * Nearby search for establishments. Results are ordered by distance.
     */
    suspend fun searchNearbyEstablishments(
        center: GooglePlaceLatLng,
        language: AppLanguage,
        radiusMeters: Double = 2_000.0,
        maxResultCount: Int = 20,
    ): List<GooglePlaceSummary> = withContext(Dispatchers.IO) {
        val key = "YOUR_GOOGLE_PLACES_API_KEY".trim()
        if (key.isEmpty()) return@withContext emptyList()

        // Unlike text search, this uses a strict locationRestriction circle with a radius clamped
        // to 100..50,000 m, and it ranks by DISTANCE.
        val body = JSONObject()
            .put("languageCode", language.toGooglePlacesLanguageCode())
            .put("maxResultCount", maxResultCount.coerceIn(1, 20))
            .put("rankPreference", RANK_PREFERENCE_DISTANCE)
            .put(
                "locationRestriction",
                JSONObject().put(
                    "circle",
                    JSONObject()
                        .put("center", latLngJson(center.latitude, center.longitude))
                        .put("radius", radiusMeters.coerceIn(100.0, 50_000.0)),
                ),
            )
        postPlacesJson(
            url = SEARCH_NEARBY_URL,
            apiKey = key,
            body = body.toString(),
        )
    }

    private fun latLngJson(lat: Double, lng: Double): JSONObject =
        JSONObject().put("latitude", lat).put("longitude", lng)

    private fun postPlacesJson(url: String, apiKey: String, body: String): List<GooglePlaceSummary> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.doInput = true
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Goog-Api-Key", apiKey)
        conn.setRequestProperty("X-Goog-FieldMask", FIELD_MASK)

        try {
            // The body must be written and the writer closed before responseCode is read, because
            // reading the code completes the request.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(body)
            }
            val code = conn.responseCode
            val text = conn.readBody()
            if (code !in 200..299) {
                // Uses error.message from the JSON body when it is present and non-blank, and
                // falls back to the fixed text when the body is blank or malformed.
                val msg = text.takeIf { it.isNotBlank() }?.let {
                    runCatching { JSONObject(it).optJSONObject("error")?.optString("message") }.getOrNull()
                }?.takeIf { it.isNotBlank() }
                throw ApiException(msg ?: "Google Places search failed", code)
            }
            val root = runCatching { JSONObject(text) }.getOrNull() ?: return emptyList()
            val arr = root.optJSONArray("places") ?: return emptyList()
            val out = mutableListOf<GooglePlaceSummary>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects or have no usable id are skipped rather than
                // failing the whole list.
                val o = arr.optJSONObject(i) ?: continue
                val parsed = parsePlace(o) ?: continue
                out.add(parsed)
            }
            return out
        } finally {
            // Runs on both return and throw, so the connection is released even when ApiException
            // is raised.
            conn.disconnect()
        }
    }

    private fun parsePlace(o: JSONObject): GooglePlaceSummary? {
        val name = o.optString("name").trim()
        // Prefers name with its places/ prefix removed, so places/abc gives abc; otherwise it uses
        // id, then the raw name.
        val id = (
            name.takeIf { it.startsWith("places/") }?.removePrefix("places/")
                ?: o.optString("id").trim().ifEmpty { name }
            ).trim()
        if (id.isEmpty()) return null
        // Falls back to the id when displayName.text is missing or blank.
        val displayName = o.optJSONObject("displayName")?.optString("text")?.trim().orEmpty()
            .ifEmpty { id }
        val formatted = o.optString("formattedAddress").trim()
        val loc = o.optJSONObject("location")
        // optDouble returns NaN for a missing value, which is mapped to null so no NaN coordinate
        // reaches the summary.
        val lat = loc?.optDouble("latitude")?.takeIf { !it.isNaN() }
        val lng = loc?.optDouble("longitude")?.takeIf { !it.isNaN() }
        return GooglePlaceSummary(
            id,
            displayName,
            formatted,
            lat,
            lng,
        )
    }

    private fun HttpURLConnection.readBody(): String {
        // Error replies carry their body on errorStream, and a null stream gives an empty string.
        val stream = if (responseCode in 200..299) inputStream else errorStream
        return stream?.use { it.readStream() }.orEmpty()
    }

    private fun InputStream.readStream(): String =
        BufferedReader(InputStreamReader(this, StandardCharsets.UTF_8)).use { reader ->
            buildString {
                // readLine strips line terminators, so the lines are joined without newlines,
                // which still parses as JSON.
                var line = reader.readLine()
                while (line != null) {
                    append(line)
                    line = reader.readLine()
                }
            }
        }

    /**
     * Maps each app language to the languageCode value the Places request expects.
     */
    private fun AppLanguage.toGooglePlacesLanguageCode(): String = when (this) {
        AppLanguage.CHINESE -> "zh-CN"
        AppLanguage.ENGLISH -> "en"
        AppLanguage.KHMER -> "km"
    }
}
