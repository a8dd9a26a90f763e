package com.mivatix.hulu.ui.app

import android.content.Context

import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.auth.UpdateCurrentUserRequest

/** Sends a current-user update with the given app language. */
internal suspend fun saveCurrentUserLanguage(
    context: Context,
    language: AppLanguage,
): CurrentUserResponse = AuthApi.updateCurrentUser(
    context = context,
    language = language,
    request = UpdateCurrentUserRequest(deviceType = "android"),
)
