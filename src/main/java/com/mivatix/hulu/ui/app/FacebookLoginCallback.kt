/*
 * Turns the Facebook SDK's login callback into an app sign-in. On success, it sends the Facebook
 * access token to the backend inside a coroutine, then stores the returned session in shared
 * Compose state and on disk. Every outcome (backend success, backend failure, cancel, SDK error)
 * sets isFacebookSigningIn back to false. Failures are logged as both login and sign-up failures
 * and shown in a toast. Language and fallback copy are read through State when the call runs, so
 * the latest values are used, not those at construction.
 */
package com.mivatix.hulu.ui.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.ui.components.showAppToast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FacebookLoginCallback(
        private val coroutineScope: CoroutineScope,
        private val latestLanguage: State<AppLanguage>,
        private val authSessionStore: AuthSessionStore,
        private val analytics: FirebaseAnalytics,
        private val authSession: MutableState<AuthSession>,
        private val isFacebookSigningIn: MutableState<Boolean>,
        private val context: Context,
        private val latestCoreCopy: State<CoreFallbackCopy>,
) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        // The token string is read synchronously, before the coroutine starts, so the launched
        // block captures only the string.
        val accessToken = result.accessToken.token
        coroutineScope.launch {
            // Any exception from the network call goes to onFailure instead of escaping the
            // coroutine.
            runCatching {
                            AuthApi.loginWithFacebookAccessToken(
                                    accessToken,
                                    latestLanguage.value,
                            )
                        }
                    .onSuccess { loginResponse ->
                        val session =
                                AuthSession(
                                        token = loginResponse.token,
                                        userId = loginResponse.userId,
                                )
                        // The session is published to state first, then persisted, so the UI sees
                        // it even if the save is slow.
                        authSession.value = session
                        authSessionStore.save(session)
                        AnalyticsTracker.logAuthLoginSuccess(analytics, "facebook")
                        // A new user gets both a login-success and a sign-up-success event.
                        if (loginResponse.isNewUser)
                                AnalyticsTracker.logAuthSignUpSuccess(analytics, "facebook")
                        // The flag is cleared only after the session is in place.
                        isFacebookSigningIn.value = false
                    }
                    .onFailure {
                        // The same failure is logged under both login and sign-up, since the flow
                        // can be either. The error code is the exception's simple class name, e.g.
                        // "IOException".
                        AnalyticsTracker.logAuthLoginFail(
                                analytics = analytics,
                                method = "facebook",
                                errorCode = it.javaClass.simpleName,
                                errorMessage = it.message,
                        )
                        AnalyticsTracker.logAuthSignUpFail(
                                analytics = analytics,
                                method = "facebook",
                                errorCode = it.javaClass.simpleName,
                                errorMessage = it.message,
                        )
                        // The flag is cleared before the toast, whatever the toast does.
                        isFacebookSigningIn.value = false
                        // The exception message is preferred, and the localized fallback is used
                        // when the message is null.
                        context.showAppToast(
                                it.message ?: latestCoreCopy.value.facebookLoginFailed,
                        )
                    }
        }
    }

    /**
     * Cancelling logs no analytics and shows no toast; it only stops the signing-in state.
     */
    override fun onCancel() {
        isFacebookSigningIn.value = false
    }

    /**
     * This is an SDK-side failure, so no backend call was made; it is reported the same way as a
     * backend failure.
     */
    override fun onError(error: FacebookException) {
        AnalyticsTracker.logAuthLoginFail(
                analytics = analytics,
                method = "facebook",
                errorCode = error.javaClass.simpleName,
                errorMessage = error.message,
        )
        AnalyticsTracker.logAuthSignUpFail(
                analytics = analytics,
                method = "facebook",
                errorCode = error.javaClass.simpleName,
                errorMessage = error.message,
        )
        isFacebookSigningIn.value = false
        context.showAppToast(error.message ?: latestCoreCopy.value.facebookLoginFailed)
    }
}
