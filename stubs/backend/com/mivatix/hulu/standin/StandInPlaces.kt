// Stand-in: the Google Places API (New) calls the app makes (text search, nearby search, place
// details), served over the seed's places on the stand-in backend's own host. Not Google's service.
package com.mivatix.hulu.standin

import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun googleError(status: Int, message: String): Reply {
    val name = when (status) {
        400 -> "INVALID_ARGUMENT"
        403 -> "PERMISSION_DENIED"
        404 -> "NOT_FOUND"
        else -> "INTERNAL"
    }
    return Reply.json(status, obj("error" to obj("code" to status, "message" to message, "status" to name)))
}

/** Metres between two points on the Earth. */
fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(a))
}

fun MutableList<Route>.placesRoutes(store: StandInStore) {
    fun fieldMask(c: Call): List<String> {
        if (c.headers.getFirst("X-Goog-Api-Key").isNullOrBlank()) throw ApiError(403, "The request is missing a valid API key.")
        val mask = c.headers.getFirst("X-Goog-FieldMask")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        if (mask.isNullOrEmpty()) throw ApiError(400, "FieldMask is a required parameter. Set it in the X-Goog-FieldMask header.")
        return mask
    }

    fun lang(code: String?): String = when {
        code == null -> "en_US"
        code.startsWith("zh") -> "zh_CN"
        code.startsWith("km") -> "km_KH"
        else -> "en_US"
    }

    fun placeJson(place: Place, languageCode: String?, mask: List<String>, prefix: String): JSONObject {
        val lang = lang(languageCode)
        // displayName.languageCode here echoes the request's code, or en when none was sent, even
        // when the text has fallen back to English. Google instead reports the language the
        // returned text is actually in.
        val full = obj(
            "id" to place.id, "name" to "places/${place.id}",
            "displayName" to obj("text" to place.name.get(lang), "languageCode" to (languageCode ?: "en")),
            "formattedAddress" to place.address.get(lang),
            "location" to obj("latitude" to place.latitude, "longitude" to place.longitude),
            "types" to arr(place.types),
        )
        if ("*" in mask || "$prefix*" in mask) return full
        val kept = JSONObject()
        full.keys().forEach { key -> if ("$prefix$key" in mask) kept.put(key, full.get(key)) }
        return kept
    }

    fun center(circle: JSONObject?, c: Call): Pair<Double, Double>? {
        val centre = circle?.optJSONObject("center") ?: return null
        return (c.double("latitude", centre) ?: return null) to (c.double("longitude", centre) ?: return null)
    }

    // Results here are the seed places that share the most query tokens as substrings, with ties
    // ordered by distance from the locationBias centre. Google ranks text search by its own
    // relevance, and its locationBias only biases results rather than sorting them.
    raw("POST", "/v1/places:searchText") { c ->
        val mask = fieldMask(c)
        val query = c.json.optString("textQuery").trim()
        if (query.isEmpty()) throw ApiError(400, "textQuery is required")
        val pageSize = c.json.optInt("pageSize", 20).coerceIn(1, 20)
        val bias = center(c.json.optJSONObject("locationBias")?.optJSONObject("circle"), c)
        val tokens = query.lowercase().split(Regex("[\\s,，]+")).filter { it.isNotEmpty() }
        val scored = store.places.values.map { place ->
            val area = place.location?.let { store.locationIndex[it]?.path() }.orEmpty().flatMap { it.name.all() + it.aliases }
            val text = (place.name.all() + place.address.all() + area + place.types).joinToString("\n").lowercase()
            place to tokens.count { it in text }
        }.filter { it.second > 0 }
        val best = scored.maxOfOrNull { it.second } ?: 0
        val found = scored.filter { it.second == best }.map { it.first }
            .sortedBy { p -> bias?.let { distanceMeters(it.first, it.second, p.latitude, p.longitude) } ?: 0.0 }
            .take(pageSize)
        val languageCode = c.json.strOrNull("languageCode")
        Reply.json(200, if (found.isEmpty()) JSONObject() else obj("places" to arr(found.map { placeJson(it, languageCode, mask, "places.") })))
    }
    raw("POST", "/v1/places:searchNearby") { c ->
        val mask = fieldMask(c)
        val circle = c.json.optJSONObject("locationRestriction")?.optJSONObject("circle")
        val (lat, lng) = center(circle, c) ?: throw ApiError(400, "locationRestriction.circle.center is required")
        val radius = c.double("radius", circle) ?: throw ApiError(400, "locationRestriction.circle.radius is required")
        if (radius <= 0 || radius > 50_000) throw ApiError(400, "radius must be in (0, 50000]")
        val max = c.json.optInt("maxResultCount", 20)
        if (max !in 1..20) throw ApiError(400, "maxResultCount must be between 1 and 20")
        val types = c.json.optJSONArray("includedTypes").strings()
        val inside = store.places.values
            .filter { types.isEmpty() || it.types.any { t -> t in types } }
            .map { it to distanceMeters(lat, lng, it.latitude, it.longitude) }
            .filter { it.second <= radius }
        // Without rankPreference DISTANCE, results keep the order of the seed map, whereas Google
        // ranks nearby search by POPULARITY by default.
        val ranked = if (c.json.optString("rankPreference") == "DISTANCE") inside.sortedBy { it.second } else inside
        val found = ranked.take(max).map { it.first }
        val languageCode = c.json.strOrNull("languageCode")
        Reply.json(200, if (found.isEmpty()) JSONObject() else obj("places" to arr(found.map { placeJson(it, languageCode, mask, "places.") })))
    }
    raw("GET", "/v1/places/{}") { c ->
        val mask = fieldMask(c)
        val place = store.places[c.params[0].removePrefix("places/")] ?: throw ApiError(404, "Place ID ${c.params[0]} is not found.")
        Reply.json(200, placeJson(place, c.query["languageCode"], mask, ""))
    }
}
