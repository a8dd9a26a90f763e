package com.mivatix.hulu.core.file

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * optString returns "" for missing keys, so absent URLs reach the blank check in getUploadUrl
 * instead of throwing here.
 */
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
 * Null gives an empty map. The linked map keeps the server's key order, which becomes the order of
 * the form fields.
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
 * Layout: each form field, then one file part, then "--boundary--". For example, {"key":"a"}
 * writes "--B\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\na\r\n" before the file part.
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
    copyTo(buffer)
    return buffer.toByteArray()
}

internal fun HttpURLConnection.readResponseText(): String {
    val stream = if (responseCode in 200..299) {
        inputStream
    } else {
        // errorStream can be null, so inputStream is tried. The result is "" when neither gives
        // text.
        errorStream ?: inputStream
    }
    return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
}

// Prefers the provider's display name, then the last path segment, then a fixed default.
internal fun resolveDisplayName(context: Context, uri: Uri): String {
    val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    cursor?.use {
        val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // idx is -1 when the provider lacks the column, and moveToFirst is false for an empty
        // cursor.
        if (idx >= 0 && it.moveToFirst()) {
            it.getString(idx)?.trim()?.takeIf { name -> name.isNotBlank() }?.let { name -> return name }
        }
    }
    return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "avatar.jpg"
}
