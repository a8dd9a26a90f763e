package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.auth.AuthSession

private suspend fun notificationPermissionResult(
    authSession: MutableState<AuthSession>,
    context: Context,
    language: AppLanguage,
) {
    // The grant outcome isn't passed in, so the device id is reported either way.
    reportDeviceId(authSession, context, language)
}
