/*
 * Fetches a Telegram login start link and opens it with TelegramLinkSupport. The signing-in flag
 * is reset, and a toast shown, only when the fetch or the open fails. After a successful open the
 * flag stays set.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.telegram.TelegramLinkSupport
import com.mivatix.hulu.ui.components.showAppToast

internal suspend fun startTelegramAuth(
    language: AppLanguage,
    context: Context,
    copy: CoreFallbackCopy,
    isTelegramSigningIn: MutableState<Boolean>
) {
    runCatching { AuthApi.getTelegramAuthStartLink(language) }
        .onSuccess { startLink ->
            // The start link carries the login token, so it is not written to the log.
            Log.d("MivaTixTelegramAuth", "launchTelegramAuth | startLink received")
            val openedLink = TelegramLinkSupport.open(context, startLink, "MivaTixTelegramAuth")
            // A failed open shows its own message, separate from a failed fetch.
            if (!openedLink.isSuccess) {
                isTelegramSigningIn.value = false
                showAppToast(context, copy.telegramAuthLaunchFailed)
            }
        }
        .onFailure {
            isTelegramSigningIn.value = false
            // The exception's message takes precedence over the generic telegramLoginFailed text.
            showAppToast(context, it.message ?: copy.telegramLoginFailed)
        }
}
