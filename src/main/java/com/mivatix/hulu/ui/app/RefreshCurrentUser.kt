package com.mivatix.hulu.ui.app

import android.content.Context
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.CurrentUserResponse

internal suspend fun fetchCurrentUser(context: Context, language: AppLanguage): CurrentUserResponse =
    AuthApi.getCurrentUser(context, language)
