/*
 * A null, empty or blank token makes isAuthenticated false, whatever userId holds.
 */
package com.mivatix.hulu.core.auth

/**
 * The signed-in session; the no-argument value is signed out.
 */
data class AuthSession(
    val token: String? = null,
    val userId: String? = null
) {
    val isAuthenticated: Boolean get() = !token.isNullOrBlank()
}
