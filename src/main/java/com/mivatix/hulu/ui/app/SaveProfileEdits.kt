/*
 * Sends the profile editor's nickname, phone and avatar to the server and updates shared Compose
 * state from the outcome. On success, the user returned by the server replaces currentUserState,
 * the sheet closes, and resetProfileEditorState drops pending avatar edits so the preview shows
 * the saved avatar. On failure, the editor stays open with its edits and a toast shows the error.
 * isProfileSavingState is cleared on both paths. resetProfileEditorState reads currentUserState,
 * so it must run after that state is updated.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.auth.UpdateCurrentUserRequest
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics

suspend fun saveProfileEdits(
    context: Context,
    language: AppLanguage,
    nickname: String,
    phone: String,
    avatarUrlState: MutableState<String?>,
    currentUserState: MutableState<CurrentUserResponse?>,
    analytics: FirebaseAnalytics,
    fieldMissing: String,
    showProfileEditorSheetState: MutableState<Boolean>,
    profileEditorAvatarModelState: MutableState<Any?>,
    isAvatarUploadingState: MutableState<Boolean>,
    avatarCropSourceUriState: MutableState<Uri?>,
    reopenProfileEditorAfterCropState: MutableState<Boolean>,
    coreCopy: CoreFallbackCopy,
    isProfileSavingState: MutableState<Boolean>,
) {
    // Any exception from the update call is caught, so the saving flag below is always reached.
    runCatching {
        AuthApi.updateCurrentUser(
            context = context,
            language = language,
            request = UpdateCurrentUserRequest(
                nickname = nickname,
                phone = phone,
                // Keep the current avatar when no new one was uploaded
                avatarUrl = avatarUrlState.value ?: currentUserState.value?.avatarUrl,
            ),
        )
    }.onSuccess {
        // This must come before the reset, which copies this user's avatarUrl into the preview
        // model.
        currentUserState.value = it
        // fieldMissing is passed through as-is; the boolean marks this save as succeeded.
        AnalyticsTracker.logProfileEditSave(analytics, fieldMissing, true)
        showProfileEditorSheetState.value = false
        resetProfileEditorState(
            currentUserState = currentUserState,
            avatarUrlState = avatarUrlState,
            profileEditorAvatarModelState = profileEditorAvatarModelState,
            isAvatarUploadingState = isAvatarUploadingState,
            avatarCropSourceUriState = avatarCropSourceUriState,
            reopenProfileEditorAfterCropState = reopenProfileEditorAfterCropState,
        )
    }.onFailure {
        // The editor sheet and its pending avatar state are left untouched so the user can retry.
        AnalyticsTracker.logProfileEditSave(analytics, fieldMissing, false)
        context.showAppToast(it.message ?: coreCopy.genericSaveFailed)
    }
    // This runs after either branch, once the request has finished.
    isProfileSavingState.value = false
}

/**
 * Puts the profile editor back on the current user: no new avatar, nothing uploading or waiting for
 * a crop.
 */
fun resetProfileEditorState(
    currentUserState: MutableState<CurrentUserResponse?>,
    avatarUrlState: MutableState<String?>,
    profileEditorAvatarModelState: MutableState<Any?>,
    isAvatarUploadingState: MutableState<Boolean>,
    avatarCropSourceUriState: MutableState<Uri?>,
    reopenProfileEditorAfterCropState: MutableState<Boolean>,
) {
    // Clearing this makes the next save fall back to the current user's avatar.
    avatarUrlState.value = null
    // The preview is null when no user is loaded.
    profileEditorAvatarModelState.value = currentUserState.value?.avatarUrl
    isAvatarUploadingState.value = false
    avatarCropSourceUriState.value = null
    reopenProfileEditorAfterCropState.value = false
}
