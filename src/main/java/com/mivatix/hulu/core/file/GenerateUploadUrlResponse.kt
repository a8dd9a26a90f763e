/*
 * Immutable value holder grouping an upload's identifier, URLs, path and form fields.
 */
package com.mivatix.hulu.core.file

data class GenerateUploadUrlResponse(
    val fileId: String,
    val uploadUrl: String,
    val filePath: String,
    val fileUrl: String,
    val formData: Map<String, String>
)
