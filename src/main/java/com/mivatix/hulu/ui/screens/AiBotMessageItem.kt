/*
 * Renders one row of the AI chat list, and under the first row, while presets are enabled, a
 * wrapping row of preset chips. The chips get the screen's shared MutableState holders, so tapping
 * one can change the input, messages, polling and sending state that every row reads back.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.AiBotMessageItem(
    items: List<ChatItem>,
    messages: SnapshotStateList<ChatItem>,
    copy: AppCopy,
    showPresets: MutableState<Boolean>,
    isPolling: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    coroutineScope: CoroutineScope,
    activeTaskId: MutableState<String?>,
    input: MutableState<String>,
    recommendedJobs: MutableState<List<JobPosting>>,
    context: Context,
    language: AppLanguage,
    sessionId: String,
    isSending: MutableState<Boolean>,
    index: Int
) {
    val item = items[index]
    // An avatar shows only on the first bot message of a run, checked against the previous entry
    // in messages: for roles USER, BOT, BOT it appears at index 1 only. A bot message counts as
    // processing only while its text equals one of the two placeholder strings from copy.
    AiMessageRow(
        message = item,
        showAvatar = item.role == ChatRole.BOT && (index == 0 || messages[index - 1].role != ChatRole.BOT),
        isProcessing = item.role == ChatRole.BOT && (item.text == copy.aiProcessing || item.text == copy.aiTaskPolling)
    )
    // Chips are tied to index 0, so they render at most once, and only while showPresets is true.
    if (index == 0 && showPresets.value) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(start = 50.dp, top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The value PresetChipsContent returns is invoked with this FlowRow's scope.
            PresetChipsContent(
                copy = copy,
                isPolling = isPolling,
                focusManager = focusManager,
                keyboardController = keyboardController,
                coroutineScope = coroutineScope,
                activeTaskId = activeTaskId,
                messages = messages,
                input = input,
                showPresets = showPresets,
                recommendedJobs = recommendedJobs,
                context = context,
                language = language,
                sessionId = sessionId,
                isSending = isSending
            )(this)
        }
    }
}
