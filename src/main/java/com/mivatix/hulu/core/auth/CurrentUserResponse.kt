/*
 * Holds the current user's profile; id, username and identities are required, and every other
 * field may be null.
 */
package com.mivatix.hulu.core.auth

data class CurrentUserResponse(
    val id: String,
    val username: String,
    val email: String?,
    val phone: String?,
    val nickname: String?,
    val avatarUrl: String?,
    val identities: List<String>,
    val status: String?,
    val birthDate: String?,
    val city: String?
)
