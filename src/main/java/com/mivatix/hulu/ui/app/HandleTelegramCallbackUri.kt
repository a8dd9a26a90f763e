/*
 * Completes a Telegram sign-in when the app receives the callback link. The link is first checked
 * against a remembered string and consumed on the activity, then read for code and error. An error
 * or a missing code ends with analytics and a toast. A code is exchanged through AuthApi for a
 * session, which is published to the shared state and persisted. Every exit after parsing clears
 * the signing-in flag.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.MainActivity
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.ui.components.showAppToast

/**
 * Finishes a Telegram sign-in from the callback link (code or error). Each link is handled once:
 * it is remembered and taken off the activity before the code is exchanged.
 */
internal suspend fun handleTelegramCallbackUri(
    callbackUri: Uri?,
    activity: MainActivity,
    context: Context,
    coreCopy: CoreFallbackCopy,
    lastHandledTelegramCallback: MutableState<String?>,
    isTelegramSigningIn: MutableState<Boolean>,
    language: AppLanguage,
    authSessionStore: AuthSessionStore,
    analytics: FirebaseAnalytics,
    authSession: MutableState<AuthSession>,
) {
    if (callbackUri == null) return
    val link = callbackUri.toString()
    // The same link delivered again, for example on a later pass over the same intent, is ignored.
    if (link == lastHandledTelegramCallback.value) return
    // The link is remembered before the suspending exchange, so a re-entry while the call is out
    // returns early.
    lastHandledTelegramCallback.value = link
    activity.consumeTelegramCallback(callbackUri)

    // Blank parameters count as absent, so "?code=" yields a null code and is treated as invalid.
    val callback = TelegramOAuthCallback(
        code = callbackUri.getQueryParameter("code")?.ifBlank { null },
        error = callbackUri.getQueryParameter("error")?.ifBlank { null },
    )
    val code = callback.code
    if (callback.error != null || code == null) {
        // An error parameter takes priority over a missing code when choosing the message.
        val message = if (callback.error != null) coreCopy.telegramAuthFailed else coreCopy.telegramCallbackInvalid
        AnalyticsTracker.logAuthLoginFail(analytics, "telegram", "TelegramCallback", callback.error ?: message)
        isTelegramSigningIn.value = false
        context.showAppToast(message)
        return
    }
    runCatching { AuthApi.loginWithTelegramCode(code, language) }
        .onSuccess { result ->
            val session = AuthSession(token = result.token, userId = result.userId)
            // The session is published to the UI state first, then written to the store for later
            // launches.
            authSession.value = session
            authSessionStore.save(session)
            AnalyticsTracker.logAuthLoginSuccess(analytics, "telegram")
            if (result.isNewUser) AnalyticsTracker.logAuthSignUpSuccess(analytics, "telegram")
            isTelegramSigningIn.value = false
        }
        .onFailure { error ->
            AnalyticsTracker.logAuthLoginFail(analytics, "telegram", error.javaClass.simpleName, error.message)
            // A failed exchange is logged as both a login and a sign-up failure, since without a
            // reply it is unknown whether the user is new.
            AnalyticsTracker.logAuthSignUpFail(analytics, "telegram", error.javaClass.simpleName, error.message)
            isTelegramSigningIn.value = false
            context.showAppToast(error.message ?: coreCopy.telegramLoginFailed)
        }
}
