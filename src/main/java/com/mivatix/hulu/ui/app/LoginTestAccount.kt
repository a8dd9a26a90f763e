/*
 * Signs in with a test account through AuthApi. On success it puts the returned token and user id
 * into the shared session state and the session store, and logs a login success under the method
 * "test". It also logs a sign-up success when the user is new. On any thrown error it logs both a
 * login and a sign-up failure, clears the signing-in flag and shows a toast.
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

internal suspend fun loginTestAccount(
    normalizedUsername: String,
    language: AppLanguage,
    authSessionStore: AuthSessionStore,
    analytics: FirebaseAnalytics,
    authSession: MutableState<AuthSession>,
    isTestSigningIn: MutableState<Boolean>,
    context: Context,
    copy: CoreFallbackCopy
) {
    // runCatching catches every Throwable, including CancellationException, so a cancelled
    // coroutine also takes the failure path.
    runCatching {
        AuthApi.loginWithTestAccount(normalizedUsername, language)
    }.onSuccess { result ->
        val session = AuthSession(
            result.token,
            result.userId
        )
        authSession.value = session
        authSessionStore.save(session)
        AnalyticsTracker.logAuthLoginSuccess(
            analytics,
            "test"
        )
        if (result.isNewUser) {
            AnalyticsTracker.logAuthSignUpSuccess(
                analytics,
                "test"
            )
        }
        // The flag is cleared only after the session and analytics work finish, so the UI stays in
        // its in-progress state until then.
        isTestSigningIn.value = false
    }.onFailure {
        AnalyticsTracker.logAuthLoginFail(
            analytics,
            "test",
            it.javaClass.simpleName,
            it.message
        )
        AnalyticsTracker.logAuthSignUpFail(
            analytics,
            "test",
            it.javaClass.simpleName,
            it.message
        )
        isTestSigningIn.value = false
        // The generic copy text is used only when the exception carries no message.
        showAppToast(context, it.message ?: copy.testLoginFailed)
    }
}
