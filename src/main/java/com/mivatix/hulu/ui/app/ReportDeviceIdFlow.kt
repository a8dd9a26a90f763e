/*
 * Suspend wrapper that passes the session state, context and language straight to reportDeviceId
 * and adds no logic of its own.
 */
package com.mivatix.hulu.ui.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mivatix.hulu.core.auth.AuthSession

internal suspend fun reportDeviceIdFlow(
    authSession: MutableState<AuthSession>,
    context: Context,
    language: AppLanguage,
) {
    reportDeviceId(
        authSession = authSession,
        context = context,
        language = language,
    )
}
