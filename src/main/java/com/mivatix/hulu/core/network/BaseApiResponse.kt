/*
 * Successful ApiClient result: status, code, message, parsed data, trace id.
 */
package com.mivatix.hulu.core.network

data class BaseApiResponse<out T>(
    val statusCode: Int,
    val code: Int?,
    val message: String,
    val data: T?,
    val traceId: String?
)
