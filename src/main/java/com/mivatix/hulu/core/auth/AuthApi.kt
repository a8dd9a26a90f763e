/*
 * Calls the backend's sign-in and current-user endpoints through ApiClient.request. Each of the
 * four sign-ins posts one field to its own path via login. login parses the payload into a
 * GoogleLoginResult and throws the provider's failure text plus a token-empty suffix when no token
 * comes back. The user calls pass a Context and parse through toCurrentUserResponse. Every failure
 * here throws IllegalStateException with text from CoreFallbacks in the requested language.
 */
package com.mivatix.hulu.core.auth

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbacks
import org.json.JSONObject

/**
 * Sign-in and the current user. The sign-in calls send no session; the user calls send the saved
 * one.
 */
object AuthApi {
    suspend fun loginWithTestAccount(username: String, language: AppLanguage): GoogleLoginResult =
        login("/api/v1/auth/test-login", JSONObject().put("username", username), language, CoreFallbacks.of(language).testLoginFailed)

    suspend fun loginWithGoogle(idToken: String, language: AppLanguage): GoogleLoginResult =
        login("/api/v1/auth/google", JSONObject().put("id_token", idToken), language, CoreFallbacks.of(language).googleLoginFailed)

    suspend fun loginWithFacebookAccessToken(accessToken: String, language: AppLanguage): GoogleLoginResult =
        login("/api/v1/auth/facebook", JSONObject().put("access_token", accessToken), language, CoreFallbacks.of(language).facebookLoginFailed)

    /** Exchanges the code carried back by the Telegram callback link. */
    suspend fun loginWithTelegramCode(code: String, language: AppLanguage): GoogleLoginResult =
        login("/api/v1/auth/telegram/callback", JSONObject().put("code", code), language, CoreFallbacks.of(language).telegramAuthFailed)

    /** The t.me link that starts the bot's sign-in; a blank one throws. */
    suspend fun getTelegramAuthStartLink(language: AppLanguage): String {
        // The parser yields null for a payload that is not an object, or for a start_link that is
        // absent, JSON null or blank; each of these ends in the error below.
        val startLink = ApiClient.request(
            path = "/api/v1/auth/telegram/start",
            method = "GET",
            language = language,
        ) { data -> (data as? JSONObject)?.optStringOrNull("start_link") }.data
        return startLink ?: error(CoreFallbacks.of(language).telegramAuthEntryEmpty)
    }

    suspend fun getCurrentUser(context: Context, language: AppLanguage): CurrentUserResponse {
        // A payload that is not a JSON object throws with the currentUserEmpty text.
        return ApiClient.request(
            path = "/api/v1/users/me",
            context = context,
            method = "GET",
            language = language,
        ) { data -> (data as? JSONObject)?.toCurrentUserResponse() }.data
            ?: error(CoreFallbacks.of(language).currentUserEmpty)
    }

    /** Sends only the fields the request sets. */
    suspend fun updateCurrentUser(
        context: Context,
        language: AppLanguage,
        request: UpdateCurrentUserRequest,
    ): CurrentUserResponse {
        val copy = CoreFallbacks.of(language)
        // Null fields are left out. A request with only a nickname sends a one-key body, and a
        // request with nothing set sends an empty object. An empty string is not null, so it is
        // sent.
        val body = JSONObject().apply {
            request.nickname?.let { put("nickname", it) }
            request.phone?.let { put("phone", it) }
            request.avatarUrl?.let { put("avatar_url", it) }
            request.deviceId?.let { put("device_id", it) }
            request.deviceType?.let { put("device_type", it) }
        }
        // On an empty payload the error text is the failure text with the empty-data suffix joined
        // straight after it.
        return ApiClient.request(
            path = "/api/v1/users/me",
            context = context,
            method = "PUT",
            body = body,
            language = language,
        ) { data -> (data as? JSONObject)?.toCurrentUserResponse() }.data
            ?: error(copy.updateCurrentUserFailed + copy.responseDataEmptySuffix)
    }

    private suspend fun login(path: String, body: JSONObject, language: AppLanguage, failed: String): GoogleLoginResult {
        return ApiClient.request(
            path = path,
            method = "POST",
            body = body,
            language = language,
        ) { data -> (data as? JSONObject)?.toGoogleLoginResult() }.data
            ?: error(failed + CoreFallbacks.of(language).tokenEmptySuffix)
    }
}

/** Null without a token, so the caller reports it. */
private fun JSONObject.toGoogleLoginResult(): GoogleLoginResult? {
    // No token gives null, which login turns into its error. A missing is_new_user reads as false
    // and a missing user_id as null.
    val token = optStringOrNull("token") ?: return null
    return GoogleLoginResult(token = token, userId = optStringOrNull("user_id"), isNewUser = optBoolean("is_new_user"))
}

private fun JSONObject.toCurrentUserResponse(): CurrentUserResponse {
    // A missing identities array gives an empty list, and blank entries are dropped, so ["a", "",
    // "b"] yields ["a", "b"].
    val identities = optJSONArray("identities")
    // id and username go through optString, so absent ones become empty strings rather than null.
    return CurrentUserResponse(
        id = optString("id"),
        username = optString("username"),
        email = optStringOrNull("email"),
        phone = optStringOrNull("phone"),
        nickname = optStringOrNull("nickname"),
        avatarUrl = optStringOrNull("avatar_url"),
        identities = (0 until (identities?.length() ?: 0)).mapNotNull { identities?.optString(it)?.ifBlank { null } },
        status = optStringOrNull("status"),
        birthDate = optStringOrNull("birth_date"),
        city = optStringOrNull("city"),
    )
}

/** optString gives "null" for a JSON null; that and blanks read as absent. */
private fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).ifBlank { null }
