/*
 * Shows the user's chatted, viewed and saved job records as tabs, loading each tab's records from
 * JobsApi one cursor page at a time and grouping them under date titles. The active tab route is
 * the key for the per-tab states. Changing the tab recreates those states and restarts a reset
 * load. A second effect watches the last visible list index and feeds a collector that requests
 * the following pages. loadRecords is the only code shown that writes the records, the cursor and
 * the two loading flags, and RecordsList reads those values to choose between a loader, an empty
 * state, the sections and a footer row.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.I18nText
import com.mivatix.hulu.core.jobs.JdInteractionRecord
import com.mivatix.hulu.core.jobs.JdInteractionType
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.core.jobs.formatInteractionGroupTitle
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.components.PageEmptyState
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.navigation.ProfileRecordTab
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange
import com.mivatix.hulu.ui.theme.ApplySystemBars
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Passed as the limit of every page request, both the first load and each later one.
 */
private const val PROFILE_RECORDS_PAGE_SIZE = 10

/**
 * Holds all list state for the screen and hands it to loadRecords by reference, so the loader can
 * update the UI directly. initialTab only sets the first tab, and a saved route is used after
 * that.
 */
@Composable
fun ProfileRecordsScreen(
    copy: AppCopy,
    language: AppLanguage,
    initialTab: ProfileRecordTab,
    jobPositionDictionary: List<DictionaryItemResponse>,
    favorites: List<String>,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // The route string is saveable, so the selected tab is kept when the activity is recreated.
    val activeTab = rememberSaveable { mutableStateOf(initialTab.route) }
    // These states are keyed on the active route. Switching tabs gives an empty list, a null
    // cursor and isInitialLoading true, so records from the previous tab are never shown under the
    // new one.
    val records = remember(activeTab.value) { mutableStateOf<List<JdInteractionRecord>>(emptyList()) }
    val nextCursor = remember(activeTab.value) { mutableStateOf<String?>(null) }
    val isInitialLoading = remember(activeTab.value) { mutableStateOf(true) }
    val isLoadingMore = remember(activeTab.value) { mutableStateOf(false) }
    // Rebuilt only when the dictionary or language code changes, and read by loadRecords to
    // relabel job position tags.
    val jobPositionCodeLabelMap = remember(jobPositionDictionary, language.code) {
        jobPositionDictionary.toCodeLabelMap(language)
    }

    // Restarts on a tab or language change, and cancels any load still running for the previous
    // key.
    LaunchedEffect(activeTab.value, language.code) {
        // Cleared first so the load-more path, which returns when the cursor is blank, cannot ask
        // for a page after a cursor from the old list.
        nextCursor.value = null
        loadRecords(
            context = context,
            language = language,
            nextCursor = nextCursor,
            isInitialLoading = isInitialLoading,
            isLoadingMore = isLoadingMore,
            selectedTab = activeTab,
            jobPositionCodeLabelMap = jobPositionCodeLabelMap,
            records = records,
            reset = true
        )
    }

    // rememberUpdatedState lets the long-running scroll effect read the current flags and cursor
    // without restarting each time they change.
    val latestIsInitialLoading = rememberUpdatedState(isInitialLoading.value)
    val latestIsLoadingMore = rememberUpdatedState(isLoadingMore.value)
    val latestNextCursor = rememberUpdatedState(nextCursor.value)
    // Loads the next page once the list is scrolled near its end.
    LaunchedEffect(listState, activeTab.value, language.code, jobPositionCodeLabelMap) {
        // The index is -1 when no item is visible. distinctUntilChanged drops repeats, so small
        // scrolls that keep the same last item do not emit again.
        ProfileRecordsFilterFlow(
            ProfileRecordsIndexFlow(
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 },
                listState
            ).distinctUntilChanged()
        ).collect(
            ProfileRecordsLoadMoreCollector(
                latestIsInitialLoading = latestIsInitialLoading,
                latestIsLoadingMore = latestIsLoadingMore,
                latestNextCursor = latestNextCursor,
                context = context,
                language = language,
                nextCursor = nextCursor,
                isInitialLoading = isInitialLoading,
                isLoadingMore = isLoadingMore,
                selectedTab = activeTab,
                jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                records = records
            )
        )
    }
    // groupBy keeps titles in the order they first appear, so sections follow the record order.
    // For example, records dated today, today and yesterday give two sections with two records and
    // one record.
    val groupedSections = remember(records.value, copy.dateToday, copy.dateYesterday) {
        records.value
            .groupBy { formatInteractionGroupTitle(it.interactedAt, copy.dateToday, copy.dateYesterday) }
            .map { (title, items) -> RecordsSection(title, items) }
    }

    ApplySystemBars(
        colors.surface,
        !colors.isDark,
        colors.backgroundGrouped,
        !colors.isDark
    )
    Scaffold(
        topBar = {
            Column {
                AppBackTopBar(
                    title = copy.profileRecordsTitle,
                    onBack = onBack,
                    backgroundColor = colors.surface
                )
                // Only the route is changed here. The keyed states and the first effect handle the
                // reset and the reload.
                RecordsTabBar(
                    copy = copy,
                    activeTabRoute = activeTab.value,
                    onTabChange = { tab ->
                        activeTab.value = tab.route
                    }
                )
            }
        },
        containerColor = colors.backgroundGrouped
    ) { innerPadding ->
        when (ProfileRecordTab.fromRoute(activeTab.value)) {
            // The chatted and viewed tabs render the same way with the generic empty text, and
            // only the saved tab uses its own empty message. One listState is shared by all three
            // tabs.
            ProfileRecordTab.CHATTED -> RecordsList(
                listState = listState,
                innerPadding = innerPadding,
                sections = groupedSections,
                copy = copy,
                language = language,
                isInitialLoading = isInitialLoading.value,
                isLoadingMore = isLoadingMore.value,
                emptyMessage = copy.noDataText,
                onOpenJdDetail = onOpenDetail
            )

            ProfileRecordTab.VIEWED -> RecordsList(
                listState = listState,
                innerPadding = innerPadding,
                sections = groupedSections,
                copy = copy,
                language = language,
                isInitialLoading = isInitialLoading.value,
                isLoadingMore = isLoadingMore.value,
                emptyMessage = copy.noDataText,
                onOpenJdDetail = onOpenDetail
            )

            ProfileRecordTab.SAVED -> SavedRecordsContent(
                listState = listState,
                innerPadding = innerPadding,
                sections = groupedSections,
                copy = copy,
                language = language,
                isInitialLoading = isInitialLoading.value,
                isLoadingMore = isLoadingMore.value,
                onOpenJdDetail = onOpenDetail
            )
        }
    }
}

/**
 * Each of the three tabs takes equal width through weight(1f), and a tab counts as selected when
 * its route matches activeTabRoute.
 */
@Composable
private fun RecordsTabBar(
    copy: AppCopy,
    activeTabRoute: String,
    onTabChange: (ProfileRecordTab) -> Unit
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        listOf(
            ProfileRecordTab.CHATTED to copy.profileChatted,
            ProfileRecordTab.VIEWED to copy.profileViewed,
            ProfileRecordTab.SAVED to copy.profileSaved
        ).forEach { (tab, label) ->
            val selected = activeTabRoute == tab.route
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onTabChange(tab) }
                    .height(40.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = label,
                    modifier = Modifier.align(Alignment.Center),
                    color = if (selected) brandOrange else colors.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    lineHeight = 18.sp
                )
                // The underline is drawn for every tab and is only transparent when the tab is not
                // selected, so selecting a tab does not change the layout.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(0.2f)
                        .height(2.5.dp)
                        .clip(RoundedCornerShape(topStart = 99.dp, topEnd = 99.dp))
                        .background(if (selected) brandOrange else Color.Transparent)
                )
            }
        }
    }
    // A half-dp divider below the tab row, drawn inside the topBar Column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colors.divider)
    )
}

/**
 * The only difference from the direct RecordsList call is the saved-specific empty message.
 */
@Composable
private fun SavedRecordsContent(
    listState: LazyListState,
    innerPadding: PaddingValues,
    sections: List<RecordsSection>,
    copy: AppCopy,
    language: AppLanguage,
    isInitialLoading: Boolean,
    isLoadingMore: Boolean,
    onOpenJdDetail: (String) -> Unit
) {
    RecordsList(
        listState = listState,
        innerPadding = innerPadding,
        sections = sections,
        copy = copy,
        language = language,
        isInitialLoading = isInitialLoading,
        isLoadingMore = isLoadingMore,
        emptyMessage = copy.profileSavedEmpty,
        onOpenJdDetail = onOpenJdDetail
    )
}

/**
 * The first load replaces the whole list with a centered loader and returns early. The LazyColumn
 * is only built once isInitialLoading is false, but listState keeps its scroll position meanwhile.
 */
@Composable
private fun RecordsList(
    listState: LazyListState,
    innerPadding: PaddingValues,
    sections: List<RecordsSection>,
    copy: AppCopy,
    language: AppLanguage,
    isInitialLoading: Boolean,
    isLoadingMore: Boolean,
    emptyMessage: String,
    onOpenJdDetail: (String) -> Unit
) {
    val colors = AppTheme.colors
    if (isInitialLoading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center
        ) {
            PageLoading(message = copy.pickerLoading)
        }
        return
    }
    // The Scaffold insets go into contentPadding rather than a modifier, so items can scroll under
    // the bars. The top inset gets 12dp extra and the bottom inset gets 16dp extra.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 12.dp,
            top = innerPadding.calculateTopPadding() + 12.dp,
            end = 12.dp,
            bottom = innerPadding.calculateBottomPadding() + 16.dp
        ),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // The empty state shows only when there are no sections, and the loading-more footer can
        // still follow it.
        if (sections.isEmpty()) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 72.dp),
                    contentAlignment = Alignment.Center
                ) {
                    PageEmptyState(message = emptyMessage)
                }
            }
        }
        sections.forEach { section ->
            item(key = section.title) {
                Text(
                    text = section.title,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 0.dp, bottom = 8.dp),
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp
                )
            }
            // Item keys are built from job ids, and LazyColumn requires keys that are unique
            // across the list. loadRecords drops appended records whose job id is already present,
            // which stops these keys repeating across pages.
            items(
                count = section.records.size,
                key = ProfileRecordsItemKey({ (it as JdInteractionRecord).job.id }, section.records),
                contentType = ProfileRecordsItemContentType(ProfileRecordsNullContentType, section.records)
            ) { index ->
                RecordsItemContent(section.records, language, copy, onOpenJdDetail)(this, index)
            }
        }
        // Footer row that shows while a later page is loading below the existing sections.
        if (isLoadingMore) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = copy.pickerLoading,
                        color = colors.textTertiary,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

// Picks the translation for the language, then the default content, then any non-blank translation.
private fun I18nText.resolve(language: AppLanguage): String {
    // Maps each AppLanguage to a translations key. The when covers every enum value, so there is
    // no fallback branch.
    val key = when (language) {
        AppLanguage.CHINESE -> "zh_CN"
        AppLanguage.ENGLISH -> "en_US"
        AppLanguage.KHMER -> "km_KH"
    }
    // Blank strings count as missing at each step. For example, with ENGLISH, a blank en_US entry,
    // blank content and a non-blank zh_CN value, the zh_CN value is returned. If every string is
    // blank, the result is empty.
    return translations[key]?.takeIf { it.isNotBlank() }
        ?: content.takeIf { it.isNotBlank() }
        ?: translations.values.firstOrNull { it.isNotBlank() }
        ?: ""
}

// Flattens the dictionary tree into a code to label map.
private fun List<DictionaryItemResponse>.toCodeLabelMap(language: AppLanguage): Map<String, String> {
    // LinkedHashMap keeps insertion order. When a code appears again deeper in the tree, the later
    // label overwrites the earlier one.
    val result = LinkedHashMap<String, String>()
    // Visits each item depth first, parent before children.
    fun walk(item: DictionaryItemResponse) {
        val code = item.code.trim()
        // A blank code is skipped, but its children are still walked.
        if (code.isNotEmpty()) {
            // Uses the resolved text first, then item.value, then the code itself, so every kept
            // code has a non-blank label.
            val label = item.text.resolve(language).ifBlank { item.value }.ifBlank { code }
            result[code] = label
        }
        for (child in item.children) {
            walk(child)
        }
    }
    for (item in this) {
        walk(item)
    }
    return result
}

/**
 * Any route other than viewed or saved, including the chatted tab, maps to CONTACTED.
 */
private fun String.toInteractionType(): JdInteractionType = when (this) {
    ProfileRecordTab.VIEWED.route -> JdInteractionType.VIEWED
    ProfileRecordTab.SAVED.route -> JdInteractionType.FAVORITED
    else -> JdInteractionType.CONTACTED
}

/**
 * Scales each 0 to 1 channel by 255 and truncates. For example, 0.5 becomes 127 and 1.0 becomes
 * 255.
 */
private fun Color.toArgb(): Int = android.graphics.Color.argb(
    (alpha * 255f).toInt(),
    (red * 255f).toInt(),
    (green * 255f).toInt(),
    (blue * 255f).toInt()
)

// Replaces job position codes with their dictionary labels; keeps the record as is if none resolve.
private fun remapRecordJobTags(record: JdInteractionRecord, jobPositionCodeLabelMap: Map<String, String>): JdInteractionRecord {
    val job = record.job
    if (job.jobPositionTags.isEmpty()) return record
    // Trims each tag and drops any code with no non-blank label, then removes duplicate labels.
    // For example, tags A1 and " B2 " that both map to Cook give just Cook.
    val labels = job.jobPositionTags.mapNotNull { tag ->
        val code = tag.trim()
        if (code.isEmpty()) null else jobPositionCodeLabelMap[code]?.takeIf { it.isNotBlank() }
    }.distinct()
    // When no tag resolves, the raw codes stay in place instead of the record showing no tags.
    if (labels.isEmpty()) return record
    return record.copy(job = job.copy(jobPositionTags = labels))
}

/**
 * Loads the selected tab's first page (reset) or the page after nextCursor into records.
 */
internal suspend fun loadRecords(
    context: Context,
    language: AppLanguage,
    nextCursor: MutableState<String?>,
    isInitialLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    selectedTab: MutableState<String>,
    jobPositionCodeLabelMap: Map<String, String>,
    records: MutableState<List<JdInteractionRecord>>,
    reset: Boolean
) {
    // A reset ignores the stored cursor and always asks for the first page.
    val cursor = if (reset) null else nextCursor.value
    // A load-more call is dropped while any load is running or when there is no cursor, which
    // marks the end of the list. A reset always goes ahead.
    if (!reset && (isInitialLoading.value || isLoadingMore.value || cursor.isNullOrBlank())) return
    // Which flag is set decides the indicator: the full-screen loader for a reset, or the footer
    // row for a later page.
    if (reset) isInitialLoading.value = true else isLoadingMore.value = true
    try {
        val response = JobsApi.listInteractionJds(
            context = context,
            language = language,
            type = selectedTab.value.toInteractionType(),
            cursor = cursor,
            limit = PROFILE_RECORDS_PAGE_SIZE
        )
        val mappedRecords = response.list.map { remapRecordJobTags(it, jobPositionCodeLabelMap) }
        // A reset replaces the list. An append skips records whose job id is already loaded. For
        // example, ids 1 and 2 plus a page with 2 and 3 give 1, 2, 3.
        records.value = if (reset) mappedRecords else {
            val seen = records.value.map { it.job.id }.toSet()
            records.value + mappedRecords.filterNot { it.job.id in seen }
        }
        // A cursor that is blank, or the same as the one just sent, becomes null. This ends paging
        // instead of requesting the same page again.
        nextCursor.value = response.nextCursor?.takeIf { it.isNotBlank() && it != cursor }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so a tab or language change stops this load instead of being
        // handled as a failed request.
        throw error
    } catch (error: Throwable) {
        // A failed reset clears the list so the empty state shows, while a failed append keeps the
        // loaded records. In both cases the cursor is cleared, which stops further page loads
        // until the next reset.
        if (reset) records.value = emptyList()
        nextCursor.value = null
    } finally {
        // Both flags are cleared on every exit path, including cancellation, so no loader is left
        // showing.
        isInitialLoading.value = false
        isLoadingMore.value = false
    }
}
