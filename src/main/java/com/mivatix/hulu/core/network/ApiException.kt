/*
 * Error thrown by ApiClient, carrying message, HTTP status and business code.
 */
package com.mivatix.hulu.core.network

class ApiException(
    override val message: String,
    val statusCode: Int? = null,
    val code: Int? = null
) : IllegalStateException(message)
