/*
 * Profile update fields, each defaulting to null, so a caller can build it with only the fields it
 * sets.
 */
package com.mivatix.hulu.core.auth

data class UpdateCurrentUserRequest(
    val nickname: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val deviceId: String? = null,
    val deviceType: String? = null
)
