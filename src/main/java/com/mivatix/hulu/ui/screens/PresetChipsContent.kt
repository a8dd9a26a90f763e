/*
 * Renders one chip per preset prompt taken from the copy, and hands each chip a click handler that
 * passes the screen's shared chat state to submitPrompt. The FlowRowScope is received from the
 * caller. The state holders are only held here, never read, so submitPrompt gets the same
 * instances on every click together with that chip's prompt text.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting

/**
 * Holds the chat screen's mutable state objects so every chip's click handler can forward the same
 * instances to submitPrompt; this class does not read or change them itself.
 */
internal class PresetChipsContent(
    private val copy: AppCopy,
    private val isPolling: androidx.compose.runtime.MutableState<Boolean>,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val activeTaskId: androidx.compose.runtime.MutableState<String?>,
    private val messages: androidx.compose.runtime.snapshots.SnapshotStateList<ChatItem>,
    private val input: androidx.compose.runtime.MutableState<String>,
    private val showPresets: androidx.compose.runtime.MutableState<Boolean>,
    private val recommendedJobs: androidx.compose.runtime.MutableState<List<JobPosting>>,
    private val context: android.content.Context,
    private val language: AppLanguage,
    private val sessionId: String,
    private val isSending: androidx.compose.runtime.MutableState<Boolean>
) {
    // One chip per preset prompt; tapping a chip submits that prompt.
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        flowRowScope: androidx.compose.foundation.layout.FlowRowScope
    ) {
        // Chips follow the order of copy.aiPresetPrompts. An empty list draws no chips, and a
        // repeated prompt gives two chips with the same text and action.
        for (prompt in copy.aiPresetPrompts) {
            // The click lambda is cached per prompt and rebuilt only when one of the listed keys
            // changes, for example a new language or sessionId. Otherwise a recomposition keeps
            // the same onClick instance.
            val action =
                remember(
                    isPolling,
                    focusManager,
                    keyboardController,
                    coroutineScope,
                    activeTaskId,
                    messages,
                    copy,
                    input,
                    showPresets,
                    recommendedJobs,
                    context,
                    language,
                    sessionId,
                    prompt
                ) {
                    {
                        // This call runs only when the chip is clicked, not during composition,
                        // and the chip's prompt is passed as the text argument.
                        submitPrompt(
                            focusManager = focusManager,
                            keyboardController = keyboardController,
                            coroutineScope = coroutineScope,
                            isSending = isSending,
                            isPolling = isPolling,
                            messages = messages,
                            copy = copy,
                            context = context,
                            language = language,
                            sessionId = sessionId,
                            activeTaskId = activeTaskId,
                            input = input,
                            showPresets = showPresets,
                            recommendedJobs = recommendedJobs,
                            text = prompt
                        )
                    }
                }
            PresetChip(
                text = prompt,
                onClick = action
            )
        }
    }
}
