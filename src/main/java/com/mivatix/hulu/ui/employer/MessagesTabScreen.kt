/*
 * Shows the user's messages in an employer tab as a list loaded from MessageApi in pages of
 * twenty. The screen owns the Compose state (the message list, loading flags, page and total), and
 * passes it by reference into loadMessages. A first-activation effect calls loadMessages as a
 * refresh, and a scroll effect calls it to append the next page. Tapping an unread message first
 * marks it read on the server and swaps the updated item into the list, then navigates. The header
 * action hands the whole list to markAllRead. Only messages whose relatedType is "jd" are
 * clickable, and they lead to onOpenEmployerJobs.
 */
package com.mivatix.hulu.ui.employer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.jobs.formatPublishedAtLabel
import com.mivatix.hulu.core.message.MessageApi
import com.mivatix.hulu.core.message.UserMessageItem
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.components.PageEmptyState
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Assembles the tab and wires its three effects, which are screen logging, the first load and
 * scroll paging. isActive gates all of them, so a tab that is composed but hidden does no network
 * work.
 */
@Composable
fun MessagesTabScreen(
    modifier: Modifier = Modifier,
    copy: AppCopy,
    es: EmployerStrings,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    isActive: Boolean,
    onOpenEmployerJobs: () -> Unit,
) {
    val context = LocalContext.current
    val appColors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Holds the loaded items in server order. Appends skip ids already present, and a refresh
    // replaces the contents.
    val messages = remember { mutableStateListOf<UserMessageItem>() }
    val isInitialLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val isMarkingAllRead = remember { mutableStateOf(false) }
    // Stores the page number the server last returned. A refresh always requests page 1 regardless
    // of this value, and paging requests this value plus one.
    val page = remember { mutableIntStateOf(1) }
    // Stays 0 until a load succeeds, so hasMore is false before the first response and the scroll
    // trigger cannot fire early.
    val totalCount = remember { mutableIntStateOf(0) }
    val hasLoadedOnce = remember { mutableStateOf(false) }
    // These State wrappers are refreshed on every recomposition, so the long-running scroll
    // collector reads current values without restarting its effect.
    val loadingInitial = rememberUpdatedState(isInitialLoading.value)
    val loadingMore = rememberUpdatedState(isLoadingMore.value)
    val currentPage = rememberUpdatedState(page.intValue)
    // With 20 of 45 messages loaded this is true. Once 45 are loaded it becomes false and paging
    // stops.
    val hasMore = rememberUpdatedState(messages.size < totalCount.intValue)

    // Logs the screen view each time the tab becomes active, or when the language changes while
    // the tab is active.
    LaunchedEffect(language.code, isActive) {
        if (isActive) {
            AnalyticsTracker.logScreen(
                analytics,
                "notifications_tab",
                language.code,
                AppConfig.current.environment.rawValue
            )
        }
    }

    // Loads once per composition. hasLoadedOnce is set only after a successful response, so a
    // failed first load is retried the next time isActive or the language key changes.
    LaunchedEffect(language.code, isActive) {
        if (!isActive || hasLoadedOnce.value) return@LaunchedEffect
        loadMessages(
            messages = messages,
            context = context,
            language = language,
            isInitialLoading = isInitialLoading,
            isLoadingMore = isLoadingMore,
            totalCount = totalCount,
            page = page,
            hasLoadedOnce = hasLoadedOnce,
            isRefresh = true,
        )
    }

    // hasLoadedOnce is a key, so paging starts only after the first successful load, and the
    // effect restarts at that point.
    LaunchedEffect(listState, isActive, hasLoadedOnce.value) {
        if (!isActive || !hasLoadedOnce.value) return@LaunchedEffect
        // Near the end once the last visible item is within two of the total.
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val total = layoutInfo.totalItemsCount
            // The value -1 when nothing is visible keeps the check false. For example, with total
            // 20 and the last visible index 18, the check 18 >= 18 is true.
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            total > 0 && lastVisible >= total - 2
        }
            .map { isNearEnd ->
                isNearEnd && hasMore.value && !loadingInitial.value && !loadingMore.value
            }
            .distinctUntilChanged()
            .filter { it }
            .collect {
                // distinctUntilChanged followed by filter fires once per transition into the "near
                // end and can load" state. loadMessages repeats its own guards, so an overlapping
                // trigger returns without a request.
                loadMessages(
                    messages = messages,
                    context = context,
                    language = language,
                    isInitialLoading = isInitialLoading,
                    isLoadingMore = isLoadingMore,
                    totalCount = totalCount,
                    page = page,
                    hasLoadedOnce = hasLoadedOnce,
                    isRefresh = false,
                )
            }
    }

    // Only the active tab sets the system bar colours, so a hidden tab does not override them.
    if (isActive) {
        ApplySystemBars(
            statusBarColor = if (appColors.isDark) appColors.backgroundGrouped else Color.White,
            darkStatusBarIcons = !appColors.isDark,
            navigationBarColor = appColors.backgroundPrimary,
            darkNavigationBarIcons = !appColors.isDark,
        )
    }
    val screenBg = if (appColors.isDark) appColors.backgroundGrouped else EmployerPmColors.bg
    val textPrimary = appColors.textPrimary
    val textSecondary = appColors.textSecondary
    val line = appColors.divider

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(screenBg)
            .navigationBarsPadding(),
    ) {
        // The trailing text appears only while some message is unread and no mark-all request is
        // in flight. The click handler launches markAllRead in the screen's scope.
        AppBackTopBar(
            title = es.messagesTitle,
            onBack = null,
            backgroundColor = appColors.backgroundPrimary,
            trailingText = if (messages.isNotEmpty() && messages.any { !it.isRead } && !isMarkingAllRead.value) es.messagesMarkAllRead else null,
            onTrailingClick = if (messages.isNotEmpty() && messages.any { !it.isRead }) {
                { scope.launch { markAllRead(messages, context, language, analytics, isMarkingAllRead) } }
            } else {
                null
            },
            showBottomDivider = true,
        )

        // The branches are checked in order. During a refresh the loading view replaces the list
        // even if messages exist. The empty state also appears before the first load and after a
        // failed one.
        when {
            isInitialLoading.value -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    PageLoading(message = copy.pickerLoading)
                }
            }

            messages.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    PageEmptyState(message = copy.noDataText)
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are keyed by id, so replacing an item at its index after marking it
                    // read keeps the row's identity.
                    items(messages, key = { it.id }) { msg ->
                        NotificationRow(
                            item = msg,
                            language = language,
                            cardColor = appColors.surface,
                            textColor = textPrimary,
                            subColor = textSecondary,
                            lineColor = line,
                            unreadBg = if (appColors.isDark) appColors.surfaceSecondary else EmployerPmColors.unreadBg,
                            onClick = { openMessage(msg, scope, context, language, analytics, onOpenEmployerJobs, isMarkingAllRead, messages) },
                        )
                    }
                    // This footer counts toward totalItemsCount, which shifts the near-end
                    // threshold by one while a page is loading.
                    if (isLoadingMore.value) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = copy.pickerLoading,
                                    fontSize = 13.sp,
                                    color = textSecondary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches one page and merges it into the shared state. With isRefresh true it requests page 1 and
 * replaces the list. Otherwise it requests the next page and appends. Errors other than
 * cancellation become a toast, and the list is left unchanged.
 */
internal suspend fun loadMessages(
    messages: SnapshotStateList<UserMessageItem>,
    context: Context,
    language: AppLanguage,
    isInitialLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    totalCount: MutableIntState,
    page: MutableIntState,
    hasLoadedOnce: MutableState<Boolean>,
    isRefresh: Boolean,
) {
    if (isRefresh) {
        isInitialLoading.value = true
    } else {
        // Paging does nothing while any load is running or once every counted message is present.
        // For example, 40 loaded with a total of 40 returns here.
        if (isInitialLoading.value || isLoadingMore.value || messages.size >= totalCount.intValue) return
        isLoadingMore.value = true
    }

    try {
        // After page 2 has loaded, a paging call requests page 3.
        val result = MessageApi.listMessages(
            context = context,
            language = language,
            current = if (isRefresh) 1 else page.intValue + 1,
            pageSize = 20,
        )
        // The total and the page are taken from the response rather than computed locally, so
        // later hasMore checks follow the server.
        totalCount.intValue = result.total
        page.intValue = result.current
        if (isRefresh) {
            messages.clear()
            messages.addAll(result.list)
        } else {
            // Appends drop ids already shown. If items shifted between pages and the response
            // holds ids 19, 20 and 21 while 19 and 20 exist, only 21 is added.
            val existingIds = messages.mapTo(HashSet()) { it.id }
            messages.addAll(result.list.filterNot { it.id in existingIds })
        }
        hasLoadedOnce.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        context.showAppToast(e.message)
    } finally {
        // Clears only the flag this call set, which leaves a concurrent load's flag intact.
        if (isRefresh) {
            isInitialLoading.value = false
        } else {
            isLoadingMore.value = false
        }
    }
}

/**
 * Opens a message. A read message, or any tap while a read request is pending, navigates at once.
 * An unread message is marked read on the server first.
 */
private fun openMessage(
    item: UserMessageItem,
    coroutineScope: CoroutineScope,
    context: Context,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    onOpenEmployerJobs: () -> Unit,
    isSubmittingReadAction: MutableState<Boolean>,
    list: SnapshotStateList<UserMessageItem>,
) {
    // The shared flag is the screen's mark-all state. While it is set, taps skip the server call
    // and navigate with the item as it stands.
    if (item.isRead || isSubmittingReadAction.value) {
        AnalyticsTracker.logNotificationOpen(analytics, item.id, item.messageType)
        handleMessageNavigation(onOpenEmployerJobs, item)
    } else {
        coroutineScope.launch {
            isSubmittingReadAction.value = true
            try {
                // The response may carry no item, and the elvis fallbacks below handle that case.
                val updatedItem = MessageApi.markMessageRead(context, language, item.id)
                AnalyticsTracker.logNotificationOpen(analytics, item.id, item.messageType)
                // The index is looked up again after the suspend because the list may have been
                // refreshed or appended in the meantime. If the id is gone, the list is left as
                // is.
                val index = list.indexOfFirst {
                    it.id == item.id
                }
                // Without a returned item, fall back to a local copy marked as read.
                if (index >= 0) {
                    list[index] = updatedItem ?: item.copy(isRead = true)
                }
                // Navigation happens only after a successful mark-read. On failure the user sees a
                // toast and stays on the list.
                handleMessageNavigation(onOpenEmployerJobs, updatedItem ?: item.copy(isRead = true))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                showAppToast(context, e.message)
            } finally {
                // Clearing the flag in finally re-enables the mark-all action even when the
                // request fails.
                isSubmittingReadAction.value = false
            }
        }
    }
}

/**
 * Only "jd" triggers navigation. Every other relatedType is a no-op, matching the rows that are
 * clickable.
 */
private fun handleMessageNavigation(onOpenEmployerJobs: () -> Unit, item: UserMessageItem) {
    when (item.relatedType) {
        "jd" -> onOpenEmployerJobs()
    }
}

@Composable
private fun NotificationRow(
    item: UserMessageItem,
    language: AppLanguage,
    cardColor: Color,
    textColor: Color,
    subColor: Color,
    lineColor: Color,
    unreadBg: Color,
    onClick: () -> Unit,
) {
    val unread = !item.isRead
    // Unread cards get a faint primary-coloured border, and read ones get a softened divider
    // colour.
    val border = if (unread) EmployerPmColors.primary.copy(alpha = 0.12f) else lineColor.copy(alpha = 0.35f)
    val isJdRelated = item.relatedType == "jd"

    // Clicks are enabled only for "jd" messages. Other rows render normally but do not respond to
    // taps.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = isJdRelated, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (unread) unreadBg else cardColor,
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 14.dp, top = 14.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    text = item.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = textColor,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(4.dp))
                // Content is cut to two lines, while the title wraps without limit.
                Text(
                    text = item.content,
                    fontSize = 13.sp,
                    color = subColor,
                    maxLines = 2,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The label comes from formatPublishedAtLabel using the item's createdAt and the
                // current language.
                Text(
                    text = formatPublishedAtLabel(item.createdAt, language),
                    fontSize = 12.sp,
                    color = Color(0xFF9CA3AF),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The dot marks unread items. It disappears once the list entry is replaced with
                // its read copy.
                if (unread) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(EmployerPmColors.primary),
                    )
                }
                // The chevron appears only on clickable rows, so it signals which cards can be
                // opened.
                if (isJdRelated) {
                    Icon(
                        Icons.Outlined.ChevronRight,
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFFCCCCCC),
                    )
                }
            }
        }
    }
}
