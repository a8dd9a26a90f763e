/*
 * Runs two steps in a fixed order for the current session: it first reports the device id, then
 * reloads the current user into the shared state and passes the session store along.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.auth.CurrentUserResponse

internal suspend fun reportDeviceAndRefreshCurrentUser(
    authSession: MutableState<AuthSession>,
    context: Context,
    language: AppLanguage,
    currentUser: MutableState<CurrentUserResponse?>,
    authSessionStore: AuthSessionStore,
    copy: CoreFallbackCopy
) {
    reportDeviceId(authSession, context, language)
    // Because both calls suspend on the same coroutine, this starts only after the device report
    // has returned.
    refreshCurrentUser(authSession, currentUser, context, language, authSessionStore, copy)
}
