/*
 * Result of a Google login: the token, a user id that may be null, and whether the user is new.
 */
package com.mivatix.hulu.core.auth

data class GoogleLoginResult(
    val token: String,
    val userId: String?,
    val isNewUser: Boolean
)
