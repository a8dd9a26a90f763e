/*
 * Resets every session-held Compose state to its signed-out value and points the entry route at
 * "login", after clearing the stored session.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState

import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.auth.CurrentUserResponse

internal suspend fun clearSessionState(
    authSessionStore: AuthSessionStore,
    authSession: MutableState<AuthSession>,
    currentUser: MutableState<CurrentUserResponse?>,
    selectedCityIds: MutableState<Set<String>>,
    selectedJobTypeIds: MutableState<Set<String>>,
    pendingAiPrompt: MutableState<String?>,
    resolvedEntryRoute: MutableState<String>,
) {
    // The store is cleared first; if this call throws, none of the in-memory states below are
    // reset.
    authSessionStore.clear()
    authSession.value = AuthSession()
    currentUser.value = null
    selectedCityIds.value = emptySet()
    selectedJobTypeIds.value = emptySet()
    pendingAiPrompt.value = null
    resolvedEntryRoute.value = "login"
}
