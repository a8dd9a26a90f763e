/*
 * Keeps the in-memory current user and the session's stored user id in step with the backend.
 * fetchCurrentUser is the one network call. refreshCurrentUser wraps it, writes the result into
 * shared Compose state and, when the id has changed, writes it into both the session state and
 * authSessionStore so the two agree.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.ui.components.showAppToast

internal suspend fun fetchCurrentUser(context: Context, language: AppLanguage): CurrentUserResponse =
    AuthApi.getCurrentUser(context, language)

/**
 * Loads the signed-in user into [currentUser] and keeps the session's user id in step with it.
 * A session the backend refused is cleared from the store before this returns; the expiry path
 * tells the user about that, so only other failures are shown here.
 */
internal suspend fun refreshCurrentUser(
    authSession: MutableState<AuthSession>,
    currentUser: MutableState<CurrentUserResponse?>,
    context: Context,
    language: AppLanguage,
    authSessionStore: AuthSessionStore,
    copy: CoreFallbackCopy,
) {
    // When signed out, nothing is fetched and currentUser keeps whatever it already holds.
    if (!authSession.value.isAuthenticated) return
    runCatching { fetchCurrentUser(context, language) }
        .onSuccess { user ->
            currentUser.value = user
            // A blank id never overwrites the stored one, and an unchanged id skips the write to
            // the store.
            if (user.id.isNotBlank() && authSession.value.userId != user.id) {
                val session = authSession.value.copy(userId = user.id)
                authSession.value = session
                authSessionStore.save(session)
            }
        }
        .onFailure {
            if (authSessionStore.load().isAuthenticated) {
                context.showAppToast(it.message ?: copy.loadCurrentUserFailed)
            }
        }
}
