// Stand-in: HTTP plumbing of the stand-in backend (the app's backend and Google Places can't be had
// here). Requests, replies, the {code, message, data, trace_id} envelope, JSON and multipart helpers.
package com.mivatix.hulu.standin

import com.sun.net.httpserver.Headers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID

/** A refused request: [status] is the HTTP status, [code] the envelope code. */
class ApiError(val status: Int, message: String, val code: Int = status) : RuntimeException(message)

/** One request as the routes see it. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Headers,
    val body: ByteArray,
    val params: List<String>,
) {
    /** The signed-in user; null on routes that don't need one and got no token. */
    var user: User? = null

    /** X-Target-Lang, or null when the app sent none. */
    val targetLang: String? get() = headers.getFirst("X-Target-Lang")?.trim()?.takeIf { it.isNotEmpty() }

    /** The language of the texts in the reply: the header, else the user's, else Chinese. */
    val lang: String get() = targetLang ?: user?.language ?: "zh_CN"

    val json: JSONObject by lazy {
        val text = body.toString(Charsets.UTF_8)
        if (text.isBlank()) JSONObject() else try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw ApiError(400, "body is not a JSON object")
        }
    }

    fun requireUser(): User = user ?: throw ApiError(401, "sign-in required", 1002)

    fun str(name: String): String? = json.optString(name).trim().takeIf { json.has(name) && !json.isNull(name) && it.isNotEmpty() }

    fun int(name: String): Int? {
        if (!json.has(name) || json.isNull(name)) return null
        return when (val v = json.opt(name)) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull() ?: throw ApiError(400, "$name must be a number")
            else -> throw ApiError(400, "$name must be a number")
        }
    }

    fun double(name: String, from: JSONObject? = json): Double? {
        if (from == null || !from.has(name) || from.isNull(name)) return null
        return from.opt(name).toString().toDoubleOrNull() ?: throw ApiError(400, "$name must be a number")
    }

    fun strings(name: String): List<String>? {
        val arr = json.optJSONArray(name) ?: return null
        return (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
    }

    fun queryInt(name: String, default: Int): Int {
        val raw = query[name]?.trim()?.takeIf { it.isNotEmpty() } ?: return default
        val value = raw.toIntOrNull() ?: throw ApiError(400, "$name must be a number")
        if (value < 1) throw ApiError(400, "$name must be positive")
        return value
    }
}

/** A reply written as is (Places API, files); envelope replies are built by [envelope]. */
class Reply(val status: Int, val contentType: String, val bytes: ByteArray) {
    companion object {
        fun json(status: Int, json: JSONObject) =
            Reply(status, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))
    }
}

fun envelope(status: Int, code: Int, message: String, data: Any?): Reply = Reply.json(
    status,
    JSONObject()
        .put("code", code)
        .put("message", message)
        .put("data", data ?: JSONObject.NULL)
        .put("trace_id", UUID.randomUUID().toString().replace("-", "").take(16)),
)

enum class Auth { NONE, OPTIONAL, REQUIRED }

class Route(
    val method: String,
    pattern: String,
    val auth: Auth,
    val raw: Boolean,
    val handler: (Call) -> Any?,
) {
    val regex = Regex("^" + pattern.replace("{}", "([^/]+)") + "$")
}

fun parseQuery(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    return raw.split('&').filter { it.isNotEmpty() }.associate { part ->
        val key = part.substringBefore('=')
        val value = if ('=' in part) part.substringAfter('=') else ""
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
}

/** JSON object from pairs; a null value is written as JSON null. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    pairs.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
    return o
}

fun arr(items: Iterable<Any?>): JSONArray {
    val a = JSONArray()
    items.forEach { a.put(it ?: JSONObject.NULL) }
    return a
}

fun JSONObject.strOrNull(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name).trim().takeIf { it.isNotEmpty() }

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it).trim() }.filter { it.isNotEmpty() }

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** One part of a multipart/form-data body. */
class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("boundary=") }?.removePrefix("boundary=")?.trim('"')
        ?: throw ApiError(400, "multipart boundary missing")
    val delimiter = "--$boundary".toByteArray()
    val parts = mutableListOf<Part>()
    var start = indexOf(body, delimiter, 0)
    while (start >= 0) {
        var partStart = start + delimiter.size
        // "--" after the delimiter closes the body
        if (partStart + 1 < body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
        partStart += 2 // CRLF
        val next = indexOf(body, delimiter, partStart)
        if (next < 0) break
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
        if (headerEnd < 0 || headerEnd > next) throw ApiError(400, "malformed multipart part")
        val headerText = body.copyOfRange(partStart, headerEnd).toString(Charsets.UTF_8)
        val content = body.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2))
        var name = ""
        var filename: String? = null
        var type: String? = null
        headerText.split("\r\n").forEach { line ->
            val lower = line.lowercase()
            if (lower.startsWith("content-disposition:")) {
                name = Regex("\\bname=\"([^\"]*)\"").find(line)?.groupValues?.get(1).orEmpty()
                filename = Regex("filename=\"([^\"]*)\"").find(line)?.groupValues?.get(1)
            } else if (lower.startsWith("content-type:")) {
                type = line.substringAfter(':').trim()
            }
        }
        parts += Part(name, filename, type, content)
        start = next
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

fun MutableList<Route>.api(method: String, pattern: String, auth: Auth = Auth.REQUIRED, handler: (Call) -> Any?) {
    add(Route(method, pattern, auth, false, handler))
}

fun MutableList<Route>.raw(method: String, pattern: String, handler: (Call) -> Reply) {
    add(Route(method, pattern, Auth.NONE, true, handler))
}
