/*
 * Picks a Telegram username for a job, preferring one the caller already has. It then shows an
 * unavailable toast, or opens the username through TelegramLinkSupport and logs the click and the
 * result to analytics.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.jobs.JdContactResponse
import com.mivatix.hulu.core.jobs.meaningfulOrNull
import com.mivatix.hulu.core.telegram.TelegramLinkSupport
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics

/** Uses the known Telegram handle, or loads the contact first when none is known yet. */
@Suppress("LongParameterList")
internal suspend fun openTelegramContact(
    resolvedTelegram: String?,
    context: Context,
    copy: AppCopy,
    analytics: FirebaseAnalytics,
    jobId: String,
    contactState: androidx.compose.runtime.MutableState<JdContactResponse?>,
    language: AppLanguage,
) {
    // A non-null resolvedTelegram is used as it is, and ensureContact is skipped. Otherwise a null
    // contact, or a handle that meaningfulOrNull rejects, gives null.
    val target = resolvedTelegram
        ?: ensureContact(contactState, context, language, jobId, copy)?.contactTelegram.meaningfulOrNull()
    if (target == null) {
        showAppToast(context, copy.detailTelegramUnavailable)
    } else {
        // The click is logged before the open attempt, so it is recorded even when opening fails.
        AnalyticsTracker.logContactButtonClick(analytics, "telegram", jobId)
        val result = TelegramLinkSupport.openUsername(
            context,
            target,
            "MivaTixDetailTelegram",
        )
        // Reports the installed and success flags returned by openUsername.
        AnalyticsTracker.logTelegramJumpResult(
            analytics,
            result.isInstalled,
            result.isSuccess,
        )
    }
}
