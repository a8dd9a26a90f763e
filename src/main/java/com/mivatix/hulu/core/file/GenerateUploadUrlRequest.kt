/*
 * Request fields for the upload-url call.
 */
package com.mivatix.hulu.core.file

data class GenerateUploadUrlRequest(
    val businessType: String,
    val filename: String,
    val maxSize: Long? = null,
    val customPrefix: String? = null,
)
