/*
 * Marks all messages read on the server, logs the prior unread count, then flips the local items
 * to read, toasting any failure.
 */
package com.mivatix.hulu.ui.employer

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.message.MessageApi
import com.mivatix.hulu.core.message.UserMessageItem
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CancellationException

internal suspend fun markAllRead(
    list: SnapshotStateList<UserMessageItem>,
    context: Context,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    isSubmittingReadAction: MutableState<Boolean>,
) {
    isSubmittingReadAction.value = true
    try {
        // Counted first, since afterwards every item reads as read.
        val unreadCountBeforeMark = list.count { item -> !item.isRead }
        MessageApi.markAllRead(context, language)
        AnalyticsTracker.logNotificationMarkAllRead(analytics, unreadCountBeforeMark)
        // Reached only after the API call succeeds; copies replace the elements so the snapshot
        // list records the changes.
        list.indices.forEach { i ->
            list[i] = list[i].copy(isRead = true)
        }
    } catch (ex: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing a toast.
        throw ex
    } catch (ex: Throwable) {
        showAppToast(context, ex.message)
    } finally {
        // Cleared whether the call succeeds, fails or is cancelled.
        isSubmittingReadAction.value = false
    }
}
