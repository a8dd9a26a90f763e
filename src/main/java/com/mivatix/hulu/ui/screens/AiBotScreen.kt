/*
 * Runs the AI tab's chat with the job agent, with all conversation state kept in Compose states
 * owned by AiBotScreen. Sends go through submitPrompt into sendAiBotTurn, and a reply that returns
 * a task id hands over to pollAiBotTask. pollAiBotTask fills recommendedJobs, which the list
 * previews and the sheet shows in full. The isSending and isPolling flags gate every new turn, so
 * only one turn or poll runs at a time. When the screen leaves composition its state is saved to
 * AiBotScreenMemory, and when it returns in the same language the state is restored and the server
 * history reloaded.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.jobs.JobAgentApi
import com.mivatix.hulu.core.jobs.JobAgentProfileSnapshot
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.components.AppModalSheet
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.brandOrange
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The wait between two task status requests. For example, a task answering processing, processing,
 * done takes three requests and about 4 seconds of waiting.
 */
private const val AI_TASK_POLL_INTERVAL_MS = 2_000L
/**
 * With 5 recommendations, 3 cards show inline with a "more" row under them, and the sheet lists
 * all 5.
 */
private const val AI_RECOMMENDED_PREVIEW_COUNT = 3

/**
 * The AI tab: a chat with the job agent over one session. A reply may start a task, which is
 * polled until it leaves "processing"; its recommended jobs are listed under the chat.
 */
@Composable
fun AiBotScreen(
    copy: AppCopy,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    isActive: Boolean,
    modifier: Modifier = Modifier,
    pendingPrompt: String?,
    onConsumePrompt: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()

    // A conversation is restored from memory only for the same language; otherwise a new session
    // starts with the welcome message. All state below is keyed on the language for that reason.
    val restored = remember(language.code) { AiBotScreenMemory.matches(language) }
    // The saved id is reused only when the state is restored and an id was saved; otherwise a new
    // session id is made.
    val sessionId = remember(language.code) {
        AiBotScreenMemory.sessionId?.takeIf { restored } ?: JobAgentApi.newSessionId()
    }
    // A new conversation starts with only the item whose id is "welcome". The history merge looks
    // for that id so it can keep the greeting first.
    val messages = remember(language.code) {
        mutableStateListOf<ChatItem>().apply {
            if (restored) addAll(AiBotScreenMemory.messages) else add(ChatItem("welcome", ChatRole.BOT, copy.aiWelcome))
        }
    }
    // Each restored field falls back to the value a new session starts with.
    val input = remember(language.code) { mutableStateOf(if (restored) AiBotScreenMemory.input else "") }
    val activeTaskId = remember(language.code) { mutableStateOf(if (restored) AiBotScreenMemory.activeTaskId else null) }
    val showPresets = remember(language.code) { mutableStateOf(if (restored) AiBotScreenMemory.showPresets else true) }
    val recommendedJobs = remember(language.code) {
        mutableStateOf(if (restored) AiBotScreenMemory.recommendedJobs else emptyList())
    }
    val profileSnapshot = remember(language.code) {
        mutableStateOf(if (restored) AiBotScreenMemory.profileSnapshot else null)
    }
    // The busy flags are never restored and always start false. The history load and the resumed
    // poll set them again.
    val isSending = remember(language.code) { mutableStateOf(false) }
    val isPolling = remember(language.code) { mutableStateOf(false) }
    // This has no language key, so an open sheet stays open through a language switch.
    val showMoreJobs = remember { mutableStateOf(false) }

    // The conversation is written back when the screen leaves composition (or the language
    // changes), so coming back from a job detail shows it again.
    DisposableEffect(language.code) {
        onDispose {
            // The language is saved with the rest of the state so the next entry can compare it
            // before restoring.
            AiBotScreenMemory.languageCode = language.code
            AiBotScreenMemory.sessionId = sessionId
            AiBotScreenMemory.profileSnapshot = profileSnapshot.value
            // Saved as a copy through toList, not as the live state list.
            AiBotScreenMemory.messages = messages.toList()
            AiBotScreenMemory.input = input.value
            AiBotScreenMemory.activeTaskId = activeTaskId.value
            AiBotScreenMemory.showPresets = showPresets.value
            AiBotScreenMemory.recommendedJobs = recommendedJobs.value
        }
    }

    // Logs a screen view each time the tab becomes active, and again on a language change while it
    // is active.
    LaunchedEffect(language.code, isActive) {
        if (isActive) {
            AnalyticsTracker.logScreen(analytics, "ai_tab", language.code, AppConfig.current.environment.rawValue)
        }
    }

    // A restored session takes the server's history, which also holds replies that came after the
    // screen left, then resumes polling a task that was still running.
    LaunchedEffect(sessionId) {
        // A new session skips the load, because only a restored conversation has a server session
        // to read.
        if (!restored) return@LaunchedEffect
        // Marking the screen as sending during the load disables the input bar and holds back any
        // pending prompt.
        isSending.value = true
        try {
            val history = JobAgentApi.getSessionMessages(context = context, language = language, sessionId = sessionId)
                .filter { it.text.isNotBlank() }
            // An empty history keeps the restored local messages. Otherwise the list is rebuilt
            // with the welcome item first, then the server messages in order. A role of "user", in
            // any case, becomes USER and every other role becomes BOT. The rebuild also drops any
            // task bubble, which pollAiBotTask adds back.
            if (history.isNotEmpty()) {
                val welcome = messages.firstOrNull { it.id == "welcome" }
                messages.clear()
                welcome?.let { messages.add(it) }
                history.forEach { message ->
                    val role = if (message.role.equals("user", ignoreCase = true)) ChatRole.USER else ChatRole.BOT
                    messages.add(ChatItem(message.id, role, message.text))
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the load instead of
            // showing the failure toast.
            throw error
        } catch (error: Throwable) {
            // On failure the restored local messages stay as they were.
            context.showAppToast(copy.aiLoadHistoryFailed)
        } finally {
            isSending.value = false
        }
        // This runs after the try block, so a saved task is resumed even when the history load
        // failed.
        activeTaskId.value?.let { taskId ->
            pollAiBotTask(taskId, context, language, copy, messages, activeTaskId, isPolling, recommendedJobs)
        }
    }

    // Loaded on entry and again whenever a task brings new recommendations, since the agent
    // updates the profile as it learns. A failed load keeps the last snapshot.
    LaunchedEffect(language.code, recommendedJobs.value) {
        try {
            // A null result keeps the previous snapshot as well. The effect restarts only when the
            // recommendations value changes by equality.
            profileSnapshot.value = JobAgentApi.getMyProfile(context = context, language = language) ?: profileSnapshot.value
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Keep the last snapshot.
        }
    }

    // A prompt handed over from search is sent once, when the tab is shown and no turn (or history
    // load) is running, and consumed at once so it is not sent again. It waits on the busy flags
    // rather than keying on them: a history load can start and end between two frames.
    LaunchedEffect(pendingPrompt, isActive) {
        // The prompt is trimmed, and a blank or missing prompt, or an inactive tab, sends nothing.
        val prompt = pendingPrompt?.trim()
        if (!isActive || prompt.isNullOrEmpty()) return@LaunchedEffect
        // Suspends until neither flag is set, then continues. If the keys change first, the wait
        // is cancelled.
        snapshotFlow { isSending.value || isPolling.value }.first { !it }
        // The prompt is consumed before sending, so a recomposition that restarts this effect does
        // not send it twice.
        onConsumePrompt()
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

    // New messages and recommendations scroll into view.
    LaunchedEffect(messages.size, recommendedJobs.value.size) {
        // Scrolls to the last item of any kind, whether a message, a preview card or the "more"
        // row.
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        if (lastIndex >= 0) listState.animateScrollToItem(lastIndex)
    }

    // Only the active tab sets the system bar colors.
    if (isActive) {
        ApplySystemBars(
            statusBarColor = colors.backgroundPrimary,
            darkStatusBarIcons = !colors.isDark,
            navigationBarColor = colors.backgroundPrimary,
            darkNavigationBarIcons = !colors.isDark,
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundGrouped),
    ) {
        AppBackTopBar(title = copy.aiTitle, onBack = null)
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The profile card is always the first item, above the messages.
            item(key = "profile") {
                Box(modifier = Modifier.padding(bottom = 12.dp)) {
                    AiProfileSummaryCard(copy = copy, profile = profileSnapshot.value)
                }
            }
            // The recommended cards below join into one block with dividers, so the gaps sit under
            // each message instead of between all items.
            items(count = messages.size, key = { index -> messages[index].id }) { index ->
                Column(modifier = Modifier.padding(bottom = 12.dp)) {
                    AiBotMessageItem(
                        items = messages,
                        messages = messages,
                        copy = copy,
                        showPresets = showPresets,
                        isPolling = isPolling,
                        focusManager = focusManager,
                        keyboardController = keyboardController,
                        coroutineScope = coroutineScope,
                        activeTaskId = activeTaskId,
                        input = input,
                        recommendedJobs = recommendedJobs,
                        context = context,
                        language = language,
                        sessionId = sessionId,
                        isSending = isSending,
                        index = index
                    )
                }
            }
            // A short preview under the chat; the rest opens in a sheet.
            val preview = recommendedJobs.value.take(AI_RECOMMENDED_PREVIEW_COUNT)
            // The "job_" prefix keeps job keys apart from message ids and from the "profile" and
            // "more" keys, since keys in one LazyColumn must be unique.
            items(
                count = preview.size,
                key = RecommendedJobsKey(key = { _, job -> "job_" + (job as JobPosting).id }, items = preview),
                contentType = RecommendedJobsContentType(preview),
            ) { index ->
                RecommendedJobsItem(preview, language, analytics, onOpenDetail, recommendedJobs)(this, index)
            }
            // The "more" row appears only when some recommendations do not fit in the preview.
            if (recommendedJobs.value.size > preview.size) {
                item(key = "more") {
                    Text(
                        text = copy.aiViewMore,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showMoreJobs.value = true }
                            .padding(vertical = 8.dp),
                        color = brandOrange,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        // The bar is disabled while a turn or poll runs. onSend reads input.value at the moment it
        // is called.
        AiInputBar(
            value = input.value,
            placeholder = copy.aiInputPlaceholder,
            enabled = !isSending.value && !isPolling.value,
            onValueChange = { input.value = it },
            onSend = {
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
                    text = input.value
                )
            },
        )
    }

    // The full list is read when the sheet composes. A poll that finishes while it is open
    // recomposes it with the new jobs.
    if (showMoreJobs.value) {
        val jobs = recommendedJobs.value
        AppModalSheet(onDismiss = { showMoreJobs.value = false }, maxHeight = 620.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = copy.aiMoreTitle,
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = copy.aiClose,
                    modifier = Modifier.clickable { showMoreJobs.value = false },
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
            }
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // These keys need no prefix, because this LazyColumn holds only jobs.
                items(
                    count = jobs.size,
                    key = RecommendedJobsKey(key = { _, job -> (job as JobPosting).id }, items = jobs),
                    contentType = RecommendedJobsContentType(jobs),
                ) { index ->
                    RecommendedJobsItem(jobs, language, analytics, { jobId ->
                        showMoreJobs.value = false
                        onOpenDetail(jobId)
                    }, recommendedJobs)(this, index)
                }
            }
        }
    }
}

/**
 * Sends [text] as a user turn. Blank text, or a turn already running, is ignored; the check reads
 * the states at call time because a chip or button may hold values from an older composition.
 */
internal fun submitPrompt(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    coroutineScope: CoroutineScope,
    isSending: MutableState<Boolean>,
    isPolling: MutableState<Boolean>,
    messages: SnapshotStateList<ChatItem>,
    copy: AppCopy,
    context: Context,
    language: AppLanguage,
    sessionId: String,
    activeTaskId: MutableState<String?>,
    input: MutableState<String>,
    showPresets: MutableState<Boolean>,
    recommendedJobs: MutableState<List<JobPosting>>,
    text: String
) {
    // The guard repeats the input bar's checks, because the keyboard's send action and the pending
    // prompt reach this function without them.
    val userText = text.trim()
    if (userText.isEmpty() || isSending.value || isPolling.value) return
    // Focus is cleared and the keyboard hidden only after the guard passes, so a rejected send
    // leaves both as they are.
    focusManager.clearFocus()
    keyboardController?.hide()
    // Undispatched, so the user's message and the busy flag are set before this returns and a
    // second tap in the same frame is ignored.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
        sendAiBotTurn(
            userText = userText,
            context = context,
            language = language,
            sessionId = sessionId,
            messages = messages,
            isSending = isSending,
            activeTaskId = activeTaskId,
            isPolling = isPolling,
            input = input,
            copy = copy,
            showPresets = showPresets,
            recommendedJobs = recommendedJobs
        )
    }
}

/**
 * One turn: the user's text and a processing bubble appear at once, the agent's reply replaces the
 * bubble, and a task the reply starts is polled to its end.
 */
private suspend fun sendAiBotTurn(
    userText: String,
    context: Context,
    language: AppLanguage,
    sessionId: String,
    messages: SnapshotStateList<ChatItem>,
    isSending: MutableState<Boolean>,
    activeTaskId: MutableState<String?>,
    isPolling: MutableState<Boolean>,
    input: MutableState<String>,
    copy: AppCopy,
    showPresets: MutableState<Boolean>,
    recommendedJobs: MutableState<List<JobPosting>>
) {
    // Each turn gets its own placeholder id, so the reply replaces only this turn's bubble.
    val placeholderId = UUID.randomUUID().toString()
    isSending.value = true
    messages.add(ChatItem(UUID.randomUUID().toString(), ChatRole.USER, userText))
    messages.add(ChatItem(placeholderId, ChatRole.BOT, copy.aiProcessing))
    // The input is cleared even when the text came from a pending prompt rather than from the
    // field.
    input.value = ""
    // Presets are hidden from the first turn on, and this value is saved with the rest of the
    // state.
    showPresets.value = false
    // Any failure except cancellation becomes a null response. The finally block clears isSending
    // before the outcome is handled.
    val response = try {
        JobAgentApi.chat(context = context, language = language, sessionId = sessionId, message = userText)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        null
    } finally {
        // No suspension lies between here and the point where pollAiBotTask sets isPolling, so the
        // busy flags never both read false in the middle of a turn.
        isSending.value = false
    }
    val reply = response?.assistantMessage?.takeIf { it.isNotBlank() }
    val taskId = response?.taskId
    // A reply replaces the bubble, even when a task follows. A null response, or one with neither
    // reply nor task, shows aiChatFailed. A task without a reply removes the bubble.
    when {
        reply != null -> messages.replaceText(placeholderId, reply)
        taskId == null -> messages.replaceText(placeholderId, copy.aiChatFailed)
        // The task's own bubble follows, so an empty reply leaves nothing behind.
        else -> messages.removeAll { it.id == placeholderId }
    }
    if (taskId != null) {
        pollAiBotTask(taskId, context, language, copy, messages, activeTaskId, isPolling, recommendedJobs)
    }
}

/**
 * Polls the task until its status is no longer "processing". A waiting bubble stands for the task
 * meanwhile and is replaced by the task's message, or by the failure text.
 */
private suspend fun pollAiBotTask(
    taskId: String,
    context: Context,
    language: AppLanguage,
    copy: AppCopy,
    messages: SnapshotStateList<ChatItem>,
    activeTaskId: MutableState<String?>,
    isPolling: MutableState<Boolean>,
    recommendedJobs: MutableState<List<JobPosting>>
) {
    // The id depends only on the task, so a resumed poll finds the bubble already there and does
    // not add a second one.
    val placeholderId = "task_$taskId"
    if (messages.none { it.id == placeholderId }) messages.add(ChatItem(placeholderId, ChatRole.BOT, copy.aiTaskPolling))
    // Set before polling, so a save during the poll records the task to resume.
    activeTaskId.value = taskId
    isPolling.value = true
    // A cancellation leaves activeTaskId set, so a restored screen resumes polling.
    val task = try {
        var current = JobAgentApi.getTask(context = context, language = language, taskId = taskId)
        // Only "processing" keeps the loop going. Any other status ends it, including statuses not
        // handled below.
        while (current.status == "processing") {
            delay(AI_TASK_POLL_INTERVAL_MS)
            current = JobAgentApi.getTask(context = context, language = language, taskId = taskId)
        }
        current
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // A failed request at any step ends the poll and is treated like a failed task.
        null
    }
    // Reached on success and on error, but not on cancellation, which leaves both values set for
    // the saved state.
    activeTaskId.value = null
    isPolling.value = false
    if (task == null || task.status == "failed") {
        messages.replaceText(placeholderId, copy.aiTaskFailed)
        return
    }
    // The new list replaces the old one rather than adding to it. It also restarts the profile
    // load and the scroll effect.
    recommendedJobs.value = task.recommendations
    val reply = task.assistantMessage?.takeIf { it.isNotBlank() }
    if (reply != null) messages.replaceText(placeholderId, reply) else messages.removeAll { it.id == placeholderId }
}

/**
 * Changes only the text of the item with that id. The copy keeps the id, so the item's list key
 * stays the same.
 */
private fun SnapshotStateList<ChatItem>.replaceText(id: String, text: String) {
    val index = indexOfFirst { it.id == id }
    // A missing id, for example a bubble already removed by a history rebuild, makes this a no-op.
    if (index >= 0) this[index] = this[index].copy(text = text)
}

/**
 * One chat row: bot messages on the left behind the avatar slot, user messages on the right. A
 * processing bubble shows a spinner before its text.
 */
@Composable
internal fun AiMessageRow(
    message: ChatItem,
    showAvatar: Boolean,
    isProcessing: Boolean,
) {
    val colors = AppTheme.colors
    // The role decides the side, the bubble color and the text color.
    val isBot = message.role == ChatRole.BOT
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isBot) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        if (isBot) {
            // The slot stays when the avatar is hidden, so a run of bot bubbles lines up.
            Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                if (showAvatar) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(brandOrange),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.SmartToy,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
        }
        // The bubble is capped at 280 dp wide, so long text wraps inside it.
        Row(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isBot) colors.surface else brandOrange)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner sits before the text inside the same bubble.
            if (isProcessing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = brandOrange,
                    strokeWidth = 2.dp,
                )
            }
            // User text is white on the brand color. Processing text uses the secondary color, and
            // other bot text the primary color.
            Text(
                text = message.text,
                color = when {
                    !isBot -> Color.White
                    isProcessing -> colors.textSecondary
                    else -> colors.textPrimary
                },
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * A rounded text chip with a faint brand-colored border that calls onClick when tapped.
 */
@Composable
internal fun PresetChip(
    text: String,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // The clip comes before the background and the click modifier, so both follow the rounded
    // shape.
    Text(
        text = text,
        modifier = Modifier
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, brandOrange.copy(alpha = 0.3f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = colors.textPrimary,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
}

/**
 * A recommended job: title, salary, company and location, and why it was picked.
 */
@Composable
internal fun RecommendedJobCard(
    job: JobPosting,
    language: AppLanguage,
    onOpenDetail: () -> Unit,
    showDivider: Boolean,
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .clickable(onClick = onOpenDetail),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = job.title,
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Text(text = job.salary, color = brandOrange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            // Blank parts are skipped, so a blank location shows the company alone. If both are
            // blank the line is empty.
            Text(
                text = listOf(job.company, job.location).filter { it.isNotBlank() }.joinToString(" · "),
                color = colors.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The reason box appears only for a non-blank reason and is cut off after three lines.
            if (job.recommendedReason.isNotBlank()) {
                Text(
                    text = job.recommendedReason,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.warmSurface)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A card with showDivider set ends with a thin divider under its content.
        if (showDivider) {
            HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
        }
    }
}

/**
 * The preference the agent has extracted so far, or the empty text when it has none.
 */
@Composable
private fun AiProfileSummaryCard(copy: AppCopy, profile: JobAgentProfileSnapshot?) {
    val colors = AppTheme.colors
    // A null profile gives empty lists, and any label whose list is empty is left out.
    val rows = listOf(
        copy.aiProfileSummaryCities to profile?.cities.orEmpty(),
        copy.aiProfileSummaryTypes to profile?.jobTypes.orEmpty(),
        copy.aiProfileSummaryKeywords to profile?.keywords.orEmpty(),
    ).filter { (_, values) -> values.isNotEmpty() }
    val summary = profile?.rawSummary?.takeIf { it.isNotBlank() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.warmSurface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text = copy.aiProfileSummaryTitle, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The empty text shows only when there are no rows and no non-blank raw summary.
        if (rows.isEmpty() && summary == null) {
            Text(text = copy.aiProfileSummaryEmpty, color = colors.textTertiary, fontSize = 13.sp)
        }
        rows.forEach { (label, values) ->
            Row {
                // The fixed 72 dp label width lines up the values of all rows.
                Text(text = label, color = colors.textTertiary, fontSize = 13.sp, modifier = Modifier.width(72.dp))
                Text(text = values.joinToString(", "), color = colors.textPrimary, fontSize = 13.sp)
            }
        }
        summary?.let { Text(text = it, color = colors.textSecondary, fontSize = 13.sp, lineHeight = 18.sp) }
    }
}

@Composable
private fun AiInputBar(
    value: String,
    placeholder: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    val colors = AppTheme.colors
    // Sending needs the bar to be enabled and the text to be non-blank.
    val canSend = enabled && value.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.backgroundPrimary)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The keyboard's send action calls onSend even when canSend is false, and submitPrompt's
        // own guard handles that case.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.surfaceSecondary)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp, lineHeight = 19.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            maxLines = 4,
            decorationBox = { innerTextField ->
                if (value.isEmpty()) {
                    // The placeholder shows only while the text is empty, and is drawn beneath the
                    // inner field.
                    Text(text = placeholder, color = colors.textTertiary, fontSize = 14.sp, lineHeight = 19.sp)
                }
                innerTextField()
            },
        )
        Spacer(Modifier.width(10.dp))
        // The circle takes the brand color and becomes clickable only while sending is possible.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (canSend) brandOrange else colors.surfaceSecondary)
                .clickable(enabled = canSend, onClick = onSend),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.Send,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (canSend) Color.White else colors.textQuaternary,
            )
        }
    }
}
