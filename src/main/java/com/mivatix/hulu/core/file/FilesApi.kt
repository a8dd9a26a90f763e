/*
 * Gets a presigned upload target from the backend, then posts a local content URI's bytes to it as
 * a multipart form. getUploadUrl builds the JSON request, parses the reply through
 * toGenerateUploadUrlResponse and rejects replies without an upload or file URL. uploadFile must
 * be called after it with that response, because it takes the target URL and the extra form fields
 * from it. The whole file is read into memory and wrapped by buildMultipartBody, with the
 * response's form fields placed ahead of the file part, then sent in one fixed-length POST.
 * Failures are thrown as IllegalStateException with localized text from CoreFallbacks.
 */
package com.mivatix.hulu.core.file

import android.content.Context
import android.net.Uri
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbacks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import android.provider.OpenableColumns
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream

object FilesApi {
    /**
     * Calls POST `/api/v1/files/upload-url`.
     */
    suspend fun getUploadUrl(
        context: Context,
        language: AppLanguage,
        request: GenerateUploadUrlRequest,
    ): GenerateUploadUrlResponse {
        val copy = CoreFallbacks.of(language)
        val body = JSONObject().apply {
            put("business_type", request.businessType)
            put("filename", request.filename)
            // max_size is sent whenever it is non-null, including 0. custom_prefix is left out
            // when it is null or blank, so "  " sends nothing.
            request.maxSize?.let { put("max_size", it) }
            request.customPrefix?.takeIf { it.isNotBlank() }?.let { put("custom_prefix", it) }
        }

        val response = ApiClient.request(
            path = "/api/v1/files/upload-url",
            context = context,
            method = "POST",
            body = body,
            language = language,
            parser = { (it as? JSONObject)?.toGenerateUploadUrlResponse() },
        )

        // Fails when the parsed response carries no data.
        val data = response.data
            ?: throw IllegalStateException(copy.uploadUrlFailed)
        // optString turns missing keys into "", so this check also catches absent fields. fileId
        // and filePath are not checked.
        if (data.uploadUrl.isBlank() || data.fileUrl.isBlank()) {
            throw IllegalStateException(copy.uploadUrlMissingParams)
        }
        return data
    }

    /**
     * Uploads a local file to the presigned [upload] response using multipart/form-data.
     */
    suspend fun uploadFile(
        context: Context,
        language: AppLanguage,
        uri: Uri,
        upload: GenerateUploadUrlResponse,
    ) {
        val copy = CoreFallbacks.of(language)
        // The resolver queries, the full read and the blocking connection all run on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val mime = resolver.getType(uri).orEmpty().ifBlank { "application/octet-stream" }
            val fileName = resolveDisplayName(context, uri)
            // Loads the entire file into memory. A null stream from the resolver becomes an
            // exception.
            val fileBytes = resolver.openInputStream(uri)?.use { it.readFully() }
                ?: throw IllegalStateException(copy.readAvatarFileFailed)

            // The random UUID suffix makes it unlikely that the boundary text occurs inside the
            // file bytes.
            val boundary = "----MivaTixBoundary${UUID.randomUUID()}"
            val endpoint = URL(upload.uploadUrl)

            val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 30_000
                readTimeout = 30_000
                doInput = true
                doOutput = true
                useCaches = false
                setRequestProperty("Accept", "*/*")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }

            try {
                val multipartBody = buildMultipartBody(
                    boundary = boundary,
                    lineEnd = "\r\n",
                    formData = upload.formData,
                    fileFieldName = "file",
                    fileName = fileName,
                    mimeType = mime,
                    fileBytes = fileBytes,
                )
                // Sends an exact Content-Length instead of chunked encoding, so exactly
                // multipartBody.size bytes must be written.
                connection.setFixedLengthStreamingMode(multipartBody.size)
                connection.outputStream.use { output ->
                    output.write(multipartBody)
                    output.flush()
                }

                // Blocks until the server answers. Any status outside 2xx, such as 403, throws
                // with the response text appended after ": " when that text is non-blank.
                val code = connection.responseCode
                if (code !in 200..299) {
                    val detail = connection.readResponseText().takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
                    throw IllegalStateException(copy.uploadAvatarFailed(code, detail))
                }
            } finally {
                // Runs on failure too, so the connection is released even when the write or the
                // status check throws.
                connection.disconnect()
            }
        }
    }
}

internal fun JSONObject.toGenerateUploadUrlResponse(): GenerateUploadUrlResponse {
    return GenerateUploadUrlResponse(
        fileId = optString("file_id"),
        uploadUrl = optString("upload_url"),
        filePath = optString("file_path"),
        fileUrl = optString("file_url"),
        formData = optJSONObject("form_data").toStringMap(),
    )
}

/**
 * A null object gives an empty map. The linked map keeps the JSON key order, which becomes the
 * order of the form parts. Non-string values are stored as their string form via optString.
 */
private fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    val map = linkedMapOf<String, String>()
    for (key in keys().asSequence()) {
        map[key] = optString(key)
    }
    return map
}

/**
 * Each form field becomes its own part, followed by the file part and a closing boundary ending in
 * "--". For example, {key: "v"} with boundary B writes "--B\r\nContent-Disposition: form-data;
 * name=\"key\"\r\n\r\nv\r\n" before the file part.
 */
internal fun buildMultipartBody(
    boundary: String,
    lineEnd: String,
    formData: Map<String, String>,
    fileFieldName: String,
    fileName: String,
    mimeType: String,
    fileBytes: ByteArray,
): ByteArray {
    val out = ByteArrayOutputStream()
    for ((key, value) in formData) {
        out.write("--$boundary$lineEnd".toByteArray())
        out.write("Content-Disposition: form-data; name=\"$key\"$lineEnd$lineEnd".toByteArray())
        out.write(value.toByteArray())
        out.write(lineEnd.toByteArray())
    }
    out.write("--$boundary$lineEnd".toByteArray())
    out.write(
        "Content-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$fileName\"$lineEnd".toByteArray()
    )
    out.write("Content-Type: $mimeType$lineEnd$lineEnd".toByteArray())
    out.write(fileBytes)
    out.write(lineEnd.toByteArray())
    out.write("--$boundary--$lineEnd".toByteArray())
    return out.toByteArray()
}

internal fun InputStream.readFully(): ByteArray {
    val buffer = ByteArrayOutputStream()
    // Reads until end of stream but does not close it. The caller's use block closes it.
    copyTo(buffer)
    return buffer.toByteArray()
}

internal fun HttpURLConnection.readResponseText(): String {
    // Error statuses read errorStream, falling back to inputStream when it is null. The result is
    // "" when neither stream exists.
    val stream = if (responseCode in 200..299) {
        inputStream
    } else {
        errorStream ?: inputStream
    }
    return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
}

// Prefers the provider's display name, then the last path segment, then a fixed default.
internal fun resolveDisplayName(context: Context, uri: Uri): String {
    // The cursor is null when the provider cannot answer. A missing column or a blank name falls
    // through to the URI path.
    val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    cursor?.use {
        val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && it.moveToFirst()) {
            it.getString(idx)?.trim()?.takeIf { name -> name.isNotBlank() }?.let { name -> return name }
        }
    }
    // For example, a last segment of "images/photo.png" yields "photo.png".
    return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "avatar.jpg"
}
