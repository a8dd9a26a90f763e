/*
 * Registers this device for push messages by writing the FCM token into the signed-in user's
 * profile, with deviceType "android".
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.UpdateCurrentUserRequest
import com.mivatix.hulu.core.fcm.FcmHelper

/**
 * Sends the push token as the signed-in user's device id. Best effort: without a session or a
 * token nothing is sent, and a failed request is ignored.
 */
internal suspend fun reportDeviceId(
    authSession: MutableState<AuthSession>,
    context: Context,
    language: AppLanguage,
) {
    if (!authSession.value.isAuthenticated) return
    // A null token ends the call with no request.
    val deviceId = FcmHelper.getToken() ?: return
    // runCatching swallows any failure, so no error ever reaches the caller from here.
    runCatching {
        AuthApi.updateCurrentUser(
            context = context,
            language = language,
            request = UpdateCurrentUserRequest(deviceId = deviceId, deviceType = "android"),
        )
    }
}
