package com.mivatix.hulu.ui.employer

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.message.MessageApi
import com.mivatix.hulu.core.message.UserMessageItem
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MessagesTabItemContent(
    private val items: List<Any?>,
    private val language: AppLanguage,
    private val card: Color,
    private val text: Color,
    private val sub: Color,
    private val line: Color,
    private val unreadBg: Color,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val analytics: FirebaseAnalytics,
    private val onOpenEmployerJobs: () -> Unit,
    private val isSubmittingReadAction: MutableState<Boolean>,
    private val list: SnapshotStateList<UserMessageItem>,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, it: Int, composer: Composer?, changed: Int) {
        var changed = changed
        // Low bits hold the scope's change state. 0 means unknown, so ask the composer: 4 means
        // changed, 2 means unchanged.
        if (changed and 6 == 0) {
            changed = changed or if (composer!!.changed(scope)) 4 else 2
        }
        // Same for the index bits: 32 means changed, 16 means unchanged.
        if (changed and 48 == 0) {
            changed = changed or if (composer!!.changed(it)) 32 else 16
        }
        // Skips only when the masked bits equal 146, i.e. both inputs are unchanged (2 and 16),
        // 128 is set and bit 1 is clear.
        if (composer!!.shouldExecute(changed and 147 != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every entry must be a UserMessageItem; any other type throws ClassCastException.
            val item = items[it] as UserMessageItem
            composer.startReplaceGroup(-250045560)
            NotificationRow(
                item = item,
                language = language,
                card = card,
                text = text,
                sub = sub,
                line = line,
                unreadBg = unreadBg,
                onClick = {
                    if (item.isRead || isSubmittingReadAction.value) {
                        // An already-read item, or any tap while a read request is pending, skips
                        // the server call.
                        AnalyticsTracker.logNotificationOpen(analytics, item.id, item.messageType)
                        handleMessageNavigation(onOpenEmployerJobs, item)
                    } else {
                        coroutineScope.launch {
                            // Set before the call, so further taps go through the first branch
                            // until this request finishes.
                            isSubmittingReadAction.value = true
                            try {
                                val updatedItem = MessageApi.markMessageRead(context, language, item.id)
                                AnalyticsTracker.logNotificationOpen(analytics, item.id, item.messageType)
                                // Look up by id, not position, because the list may have changed
                                // while the call was suspended.
                                val index = list.indexOfFirst {
                                    it.id == item.id
                                }
                                // Without a returned item, fall back to a local copy marked as read.
                                if (index >= 0) {
                                    list[index] = updatedItem ?: item.copy(isRead = true)
                                }
                                handleMessageNavigation(onOpenEmployerJobs, updatedItem ?: item.copy(isRead = true))
                            } catch (e: CancellationException) {
                                // Rethrown so cancellation propagates instead of showing a toast.
                                throw e
                            } catch (e: Throwable) {
                                // On failure the list stays unchanged and no navigation happens.
                                showAppToast(context, e.message)
                            } finally {
                                // Cleared after success, failure or cancellation.
                                isSubmittingReadAction.value = false
                            }
                        }
                    }
                },
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
