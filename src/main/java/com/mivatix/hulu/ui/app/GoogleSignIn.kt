/*
 * Signs in with a Google ID token through the auth API, then either keeps the returned session or
 * reports the failure. On success the session goes into Compose state and the persistent store.
 * Both paths log analytics events and clear the signing-in flag, so anything bound to that flag
 * sees the attempt end either way.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics

internal suspend fun googleSignIn(
    idToken: String,
    language: AppLanguage,
    authSessionStore: AuthSessionStore,
    analytics: FirebaseAnalytics,
    authSession: MutableState<AuthSession>,
    isGoogleSigningIn: MutableState<Boolean>,
    context: Context,
    copy: CoreFallbackCopy,
) {
    // runCatching sends any error thrown by the login call to the failure branch instead of
    // propagating it.
    runCatching { AuthApi.loginWithGoogle(idToken, language) }
        .onSuccess { result ->
            val session = AuthSession(token = result.token, userId = result.userId)
            authSession.value = session
            authSessionStore.save(session)
            AnalyticsTracker.logAuthLoginSuccess(analytics, "google")
            if (result.isNewUser) AnalyticsTracker.logAuthSignUpSuccess(analytics, "google")
            isGoogleSigningIn.value = false
        }
        .onFailure { error ->
            AnalyticsTracker.logAuthLoginFail(analytics, "google", error.javaClass.simpleName, error.message)
            // A failure is logged as both a login failure and a sign-up failure.
            AnalyticsTracker.logAuthSignUpFail(analytics, "google", error.javaClass.simpleName, error.message)
            isGoogleSigningIn.value = false
            // Shows the error's own message, or the fallback copy when that message is null.
            context.showAppToast(error.message ?: copy.googleLoginFailed)
        }
}
