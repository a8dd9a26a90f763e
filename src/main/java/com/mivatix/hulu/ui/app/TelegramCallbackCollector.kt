/*
 * Wraps handleTelegramCallbackUri as a FlowCollector, so a Flow of Telegram callback URIs can be
 * collected with an instance of this class directly. Each emitted value, including null, is
 * forwarded along with the dependencies fixed at construction. Unlike the Facebook callback,
 * language and coreCopy here are plain values, so changes made after construction are not seen.
 * The two MutableState fields are shared with the caller, letting the handler update them.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mivatix.hulu.MainActivity
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.flow.FlowCollector

internal class TelegramCallbackCollector(
        private val mainActivity: MainActivity,
        private val context: Context,
        private val coreCopy: CoreFallbackCopy,
        private val lastHandledTelegramCallback: MutableState<String?>,
        private val isTelegramSigningIn: MutableState<Boolean>,
        private val language: AppLanguage,
        private val authSessionStore: AuthSessionStore,
        private val analytics: FirebaseAnalytics,
        private val authSession: MutableState<AuthSession>,
) : FlowCollector<Uri?> {
    /**
     * Emit suspends until handling finishes, so under a normal collect the next URI waits for the
     * current one.
     */
    override suspend fun emit(value: Uri?) {
        handleTelegramCallbackUri(
                callbackUri = value,
                activity = mainActivity,
                context = context,
                coreCopy = coreCopy,
                lastHandledTelegramCallback = lastHandledTelegramCallback,
                isTelegramSigningIn = isTelegramSigningIn,
                language = language,
                authSessionStore = authSessionStore,
                analytics = analytics,
                authSession = authSession,
        )
    }
}
