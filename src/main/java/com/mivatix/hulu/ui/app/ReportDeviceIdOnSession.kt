/*
 * A suspending pass-through that forwards the session, context and language unchanged to
 * reportDeviceId and returns its result.
 */
package com.mivatix.hulu.ui.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mivatix.hulu.core.auth.AuthSession

suspend fun reportDeviceIdOnSession(
    authSession: MutableState<AuthSession>,
    context: Context,
    language: AppLanguage,
) = reportDeviceId(authSession, context, language)
