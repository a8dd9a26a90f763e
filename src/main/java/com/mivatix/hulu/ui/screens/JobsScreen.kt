package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.HotJobPositionCategoryConfigItem
import com.mivatix.hulu.core.jobs.HotJobPositionItem
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbacks
import com.mivatix.hulu.ui.app.PickerNode
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.brandOrange
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JobsScreen(
    modifier: Modifier,
    copy: AppCopy,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    isActive: Boolean = true,
    selectedCityIds: Set<String>,
    selectedJobTypeIds: Set<String>,
    isJobTypeLoading: Boolean,
    jobPositionDictionary: List<DictionaryItemResponse>,
    jobTypeTree: List<PickerNode>,
    hotJobPositions: List<HotJobPositionItem>,
    hotJobCategoryConfigs: List<HotJobPositionCategoryConfigItem>,
    selectedCities: List<String>,
    selectedJobTypes: List<String>,
    favorites: List<String>,
    onShowLanguage: () -> Unit,
    onOpenCityPicker: () -> Unit,
    onOpenJobTypePicker: () -> Unit,
    onApplyJobTypeSelection: (Set<String>) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenCategory: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
    onToggleSave: (String) -> Unit
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val coreCopy = remember(language) { CoreFallbacks.of(language) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // The collapse distance is the height the top bar loses: 88dp - 50dp = 38dp, which is 76px at
    // density 2. It is recomputed only when density changes.
    val topBarCollapseThresholdPx = remember(density) {
        with(density) { (JobsTopBarExpandedHeight - JobsTopBarCollapsedHeight).toPx() }
    }
    // derivedStateOf keeps recomposition to the moments the flag flips, not every scroll pixel.
    // Past the first item the bar always counts as collapsed; within it, it collapses at the 38dp
    // offset.
    val isTopBarCollapsed by remember(listState, topBarCollapseThresholdPx) {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset >= topBarCollapseThresholdPx.roundToInt()
        }
    }
    val stripCategories = remember(hotJobCategoryConfigs, language.code) {
        hotJobCategoryConfigs.toCategoryStripUiCategories(language)
    }
    val uiCategories = remember(jobPositionDictionary, language.code) {
        jobPositionDictionary.toUiCategories(language)
    }
    val jobPositionTagMap = remember(jobTypeTree, hotJobPositions) {
        buildJobPositionTagMap(jobTypeTree, hotJobPositions)
    }
    val categories = remember(copy, stripCategories, uiCategories) {
        stripCategories.ifEmpty { uiCategories.ifEmpty { fallbackCategories(copy) } }
    }
    val effectiveJobPositionTags = remember(selectedJobTypeIds, jobPositionTagMap) {
        resolveJobPositionTags(selectedJobTypeIds, jobPositionTagMap)
    }
    // Every remember(jobsSignature) below is keyed on this. A change of language, city set or
    // resolved tags therefore starts fresh list, cursor and loading state, and selects a different
    // JobsScreenMemory entry.
    val jobsSignature = remember(language.code, selectedCityIds, effectiveJobPositionTags) {
        buildJobsSignature(language.code, selectedCityIds, effectiveJobPositionTags)
    }
    // This is read on each recomposition, not remembered, so hasCachedJobs reflects the cache as
    // it is now.
    val cachedJobs = JobsScreenMemory.get(jobsSignature)
    val hasCachedJobs = cachedJobs != null
    val jobs = remember(jobsSignature) { mutableStateOf(cachedJobs?.jobs ?: emptyList()) }
    val nextCursor = remember(jobsSignature) { mutableStateOf<String?>(cachedJobs?.nextCursor) }
    // With no cache the screen starts in the refreshing state and without a completed initial
    // load. A cache hit starts as already loaded.
    val isRefreshing = remember(jobsSignature) { mutableStateOf(!hasCachedJobs) }
    val initialLoadCompleted = remember(jobsSignature) { mutableStateOf(hasCachedJobs) }
    val isLoadingMore = remember(jobsSignature) { mutableStateOf(false) }
    val hasUserInteractedWithList = remember(jobsSignature) { mutableStateOf(false) }
    val lastRequestedNextCursor = remember(jobsSignature) { mutableStateOf(cachedJobs?.lastRequestedCursor) }
    val jobPositionCodeLabelMap = remember(jobPositionDictionary, language.code) {
        jobPositionDictionary.toCodeLabelMap(language)
    }
    // The load-more collector runs for a long time. Reading these holders gives it current values
    // without restarting the effect.
    val latestNextCursor = rememberUpdatedState(nextCursor.value)
    val latestIsLoadingMore = rememberUpdatedState(isLoadingMore.value)
    val latestIsRefreshing = rememberUpdatedState(isRefreshing.value)

    LaunchedEffect(language.code, isActive) {
        if (isActive) {
            AnalyticsTracker.logScreen(
                analytics = analytics,
                screenName = "jobs_tab",
                languageCode = language.code,
                environment = AppConfig.current.environment.rawValue
            )
        }
    }

    // Tags are re-labelled when the dictionary or language changes. The cache is rewritten only if
    // a label actually changed, so an unchanged map causes no write.
    LaunchedEffect(jobPositionCodeLabelMap) {
        val currentJobs = jobs.value
        if (currentJobs.isEmpty()) return@LaunchedEffect
        val remappedJobs = currentJobs.map { remapJobTags(jobPositionCodeLabelMap, it) }
        if (remappedJobs != currentJobs) {
            jobs.value = remappedJobs
            JobsScreenMemory.save(
                cacheKey = jobsSignature,
                jobs = remappedJobs,
                nextCursor = nextCursor.value,
                lastRequestedCursor = lastRequestedNextCursor.value
            )
        }
    }

    // The effect restarts on each key. While inactive, or while job types are still loading, it
    // does nothing and waits for the next key change.
    LaunchedEffect(jobsSignature, isActive, isJobTypeLoading) {
        if (!isActive) {
            return@LaunchedEffect
        }
        if (isJobTypeLoading) {
            return@LaunchedEffect
        }
        // A cache hit restores the saved page and cursors instead of fetching again.
        if (hasCachedJobs) {
            jobs.value = cachedJobs?.jobs ?: emptyList()
            nextCursor.value = cachedJobs?.nextCursor
            lastRequestedNextCursor.value = cachedJobs?.lastRequestedCursor
        } else {
            // Scrolling to the top before a reset load puts the new first page at position zero.
            listState.scrollToItem(0)
            loadJobs(
                context = context,
                language = language,
                selectedCityIds = selectedCityIds,
                effectiveJobPositionTags = effectiveJobPositionTags,
                jobsSignature = jobsSignature,
                analytics = analytics,
                coreCopy = coreCopy,
                isRefreshingState = isRefreshing,
                hasUserInteractedWithListState = hasUserInteractedWithList,
                lastRequestedNextCursorState = lastRequestedNextCursor,
                isLoadingMoreState = isLoadingMore,
                nextCursorState = nextCursor,
                jobsState = jobs,
                jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                initialLoadCompletedState = initialLoadCompleted,
                reset = true
            )
        }
    }

    LaunchedEffect(listState, isActive) {
        if (!isActive) {
            return@LaunchedEffect
        }
        // The flag is only ever set to true here. It drops back to false when a new jobsSignature
        // recreates it.
        snapshotFlow {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
        }
            .filter { it }
            .distinctUntilChanged()
            .collect {
                hasUserInteractedWithList.value = true
            }
    }

    // Loads the next page once the user has scrolled near the end of the list.
    LaunchedEffect(listState, hasUserInteractedWithList.value, isActive) {
        // Without the interaction gate, a first page too short to fill the screen would already
        // count as near the end and trigger a load with no scroll.
        if (!isActive || !hasUserInteractedWithList.value) {
            return@LaunchedEffect
        }
        snapshotFlow {
            // Near the end means the last visible index is at least total - 2. For example, with
            // 22 items, index 20 qualifies.
            listState.layoutInfo.totalItemsCount > 0 &&
                (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >=
                listState.layoutInfo.totalItemsCount - 2
        }
            .map { isNearEnd ->
                isNearEnd &&
                    latestNextCursor.value != null &&
                    !latestIsRefreshing.value &&
                    !latestIsLoadingMore.value
            }
            .distinctUntilChanged()
            .filter { it }
            .collect {
                loadJobs(
                    context = context,
                    language = language,
                    selectedCityIds = selectedCityIds,
                    effectiveJobPositionTags = effectiveJobPositionTags,
                    jobsSignature = jobsSignature,
                    analytics = analytics,
                    coreCopy = coreCopy,
                    isRefreshingState = isRefreshing,
                    hasUserInteractedWithListState = hasUserInteractedWithList,
                    lastRequestedNextCursorState = lastRequestedNextCursor,
                    isLoadingMoreState = isLoadingMore,
                    nextCursorState = nextCursor,
                    jobsState = jobs,
                    jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                    initialLoadCompletedState = initialLoadCompleted,
                    reset = false
                )
            }
    }

    // Only the active tab sets the system bar colours, so an inactive one does not override them.
    if (isActive) ApplySystemBars(
        statusBarColor = brandOrange,
        statusBarLight = false,
        navigationBarColor = colors.backgroundPrimary,
        navigationBarLight = !colors.isDark
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundGrouped)
    ) {
        // Paints the status bar inset with the same brand colour passed as statusBarColor above.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.systemBars)
                .background(brandOrange)
        )
        JobsTopBar(
            copy = copy,
            isCollapsed = isTopBarCollapsed,
            onOpenSearch = onOpenSearch
        )
        PullToRefreshBox(
            isRefreshing = isRefreshing.value && jobs.value.isNotEmpty(),
            onRefresh = {
                scope.launch {
                    // Scroll to the top before the reset load, as in the signature-change path.
                    listState.scrollToItem(0)
                    loadJobs(
                        context = context,
                        language = language,
                        selectedCityIds = selectedCityIds,
                        effectiveJobPositionTags = effectiveJobPositionTags,
                        jobsSignature = jobsSignature,
                        analytics = analytics,
                        coreCopy = coreCopy,
                        isRefreshingState = isRefreshing,
                        hasUserInteractedWithListState = hasUserInteractedWithList,
                        lastRequestedNextCursorState = lastRequestedNextCursor,
                        isLoadingMoreState = isLoadingMore,
                        nextCursorState = nextCursor,
                        jobsState = jobs,
                        jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                        initialLoadCompletedState = initialLoadCompleted,
                        reset = true
                    )
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            pullToRefreshContent(
                listState = listState,
                categories = categories,
                analytics = analytics,
                onOpenCategory = onOpenCategory,
                copy = copy,
                selectedCities = selectedCities,
                selectedJobTypes = selectedJobTypes,
                onOpenCityPicker = onOpenCityPicker,
                onOpenJobTypePicker = onOpenJobTypePicker,
                onOpenSearch = onOpenSearch,
                initialLoadCompletedState = initialLoadCompleted,
                isRefreshingState = isRefreshing,
                isJobTypeLoading = isJobTypeLoading,
                jobsList = jobs.value,
                scope = scope,
                hasUserInteractedWithListState = hasUserInteractedWithList,
                lastRequestedNextCursorState = lastRequestedNextCursor,
                isLoadingMoreState = isLoadingMore,
                nextCursorState = nextCursor,
                context = context,
                language = language,
                selectedCityIds = selectedCityIds,
                effectiveJobPositionTags = effectiveJobPositionTags,
                jobsState = jobs,
                jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                jobsSignature = jobsSignature,
                coreCopy = coreCopy,
                favorites = favorites,
                onToggleSave = onToggleSave,
                onOpenDetail = onOpenDetail,
                colors = colors
            )
        }
    }
}

/**
 * The expanded and collapsed heights together set the 38dp collapse threshold used above.
 */
private val JobsTopBarExpandedHeight = 88.dp

private val JobsTopBarCollapsedHeight = 50.dp

private const val JOBS_PAGE_SIZE = 20
