/*
 * Sends JSON HTTP requests on the IO dispatcher and turns each reply into a BaseApiResponse or an
 * ApiException. request builds the URL with buildUrl and assembles the headers, using targetLang
 * for the language. It writes the body only for methods that carry one, then reads the reply
 * through readBody. Auth failures clear the stored session when a context is given, signal
 * AuthInvalidationBus and throw; other non-2xx statuses also throw. requestJsonObject is request
 * with a parser that keeps only JSONObject data.
 */
package com.mivatix.hulu.core.network

import android.content.Context
import com.mivatix.hulu.core.auth.AuthInvalidationBus
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbacks
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Business code in the reply body that is treated like an HTTP 401, even when the HTTP status is
 * 2xx.
 */
private const val AUTH_ERROR_CODE = 1002

/**
 * 底层 HTTP 请求封装：
 * - baseUrl 从 [AppConfig] 读取
 * - 传入语言时附加多语言 header `X-Target-Lang`
 * - 自动附加 Bearer token（优先取调用方传入，否则从本地会话取）
 * - 将响应按照统一 BaseApiResponse 结构解析，401 或 code=1002 触发失效通知
 */
object ApiClient {

    /**
     * Callers must handle ApiException for auth and non-2xx replies. JSONException from a non-JSON
     * body and IO errors also propagate unchanged. The finally block disconnects the connection on
     * every path.
     */
    suspend fun <T> request(
        path: String,
        context: Context? = null,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        skipAuth: Boolean = false,
        language: AppLanguage? = null,
        headers: Map<String, String> = emptyMap(),
        connectTimeoutMillis: Int = 15_000,
        readTimeoutMillis: Int = 15_000,
        parser: (Any?) -> T
    ): BaseApiResponse<T> = withContext(Dispatchers.IO) {
        // Fallback messages default to Chinese when no language is given, while the X-Target-Lang
        // header is sent only when a language is passed.
        val strings = CoreFallbacks.of(language ?: AppLanguage.CHINESE)

        val url = buildUrl(path)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            doInput = true
        }

        val requestHeaders = linkedMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
        if (language != null) {
            requestHeaders["X-Target-Lang"] = targetLang(language)
        }

        if (!skipAuth) {
            // An explicit token wins. The stored session is read only when a context is given, so
            // with neither no Authorization header is sent, and blank tokens are skipped.
            val authToken = token ?: context?.let { AuthSessionStore(it).load().token }
            if (!authToken.isNullOrBlank()) {
                requestHeaders["Authorization"] = "Bearer $authToken"
            }
        }
        // Caller headers are applied last, so they replace a default or Authorization header of
        // the same name.
        headers.forEach { (key, value) -> requestHeaders[key] = value }
        requestHeaders.forEach { (key, value) -> connection.setRequestProperty(key, value) }

        // A body passed with GET is ignored, because output is enabled and written only for these
        // methods.
        if (body != null && method in setOf("POST", "PUT", "PATCH", "DELETE")) {
            connection.doOutput = true
        }

        return@withContext try {
            if (body != null && method in setOf("POST", "PUT", "PATCH", "DELETE")) {
                connection.outputStream.use { stream ->
                    stream.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode performs the request. readBody asks for it again and gets the
            // cached status.
            val statusCode = connection.responseCode
            val rawResponse = readBody(connection)
            // An empty body becomes an empty object, so code is null and message falls back to
            // requestFailed(statusCode). For example, a bare 500 yields that localized text with a
            // null code.
            val json = if (rawResponse.isBlank()) JSONObject() else JSONObject(rawResponse)
            // The has check keeps a missing code as null instead of optInt's default of 0.
            val responseCode = if (json.has("code")) json.optInt("code") else null
            val responseMessage = json.optString("message").ifBlank {
                strings.requestFailed(statusCode)
            }
            val data = json.opt("data")
            val traceId = json.optString("trace_id").ifBlank { null }

            // This runs before the 2xx check, so a 200 reply with code 1002 still clears the
            // session and throws. A 401 without a code is reported with code 1002.
            if (statusCode == 401 || responseCode == AUTH_ERROR_CODE) {
                context?.let { AuthSessionStore(it).clear() }
                AuthInvalidationBus.notifyInvalidSession()
                throw ApiException(
                    message = json.optString("message").ifBlank { strings.sessionExpired },
                    statusCode = statusCode,
                    code = responseCode ?: AUTH_ERROR_CODE
                )
            }

            // For example, a 404 with an empty body throws with the requestFailed text and a null
            // code.
            if (statusCode !in 200..299) {
                throw ApiException(
                    message = responseMessage,
                    statusCode = statusCode,
                    code = responseCode
                )
            }

            BaseApiResponse(
                statusCode = statusCode,
                code = responseCode,
                message = responseMessage,
                data = parser(if (data == JSONObject.NULL) null else data),
                traceId = traceId
            )
        } finally {
            connection.disconnect()
        }
    }

    /** 简化版请求：data 是 JSONObject 时原样返回，否则为 null。 */
    suspend fun requestJsonObject(
        path: String,
        context: Context? = null,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        skipAuth: Boolean = false,
        language: AppLanguage? = null,
        headers: Map<String, String> = emptyMap(),
        connectTimeoutMillis: Int = 15_000,
        readTimeoutMillis: Int = 15_000
    ): BaseApiResponse<JSONObject?> = request(
        path = path,
        context = context,
        method = method,
        body = body,
        token = token,
        skipAuth = skipAuth,
        language = language,
        headers = headers,
        connectTimeoutMillis = connectTimeoutMillis,
        readTimeoutMillis = readTimeoutMillis
    ) { it as? JSONObject }

    /**
     * Paths starting with http are used unchanged. Otherwise "v1/x" and "/v1/x" both become the
     * trimmed base plus "/v1/x".
     */
    internal fun buildUrl(path: String): String {
        val baseUrl = AppConfig.current.apiBaseUrl.trimEnd('/')
        return if (path.startsWith("http")) {
            path
        } else {
            "$baseUrl${if (path.startsWith('/')) path else "/$path"}"
        }
    }

    /**
     * The when has no else branch, so a new AppLanguage value needs its own header value here
     * before this compiles.
     */
    internal fun targetLang(language: AppLanguage): String = when (language) {
        AppLanguage.CHINESE -> "zh_CN"
        AppLanguage.KHMER -> "km_KH"
        AppLanguage.ENGLISH -> "en_US"
    }

    /**
     * Non-2xx replies are read from errorStream, which can be null; in that case the body is an
     * empty string.
     */
    internal fun readBody(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return stream?.use { readStream(it) }.orEmpty()
    }

    /**
     * Line breaks are dropped while joining lines, and the reader decodes with the default
     * charset.
     */
    private fun readStream(stream: InputStream): String {
        return BufferedReader(InputStreamReader(stream)).use { reader ->
            buildString {
                var line = reader.readLine()
                while (line != null) {
                    append(line)
                    line = reader.readLine()
                }
            }
        }
    }
}
