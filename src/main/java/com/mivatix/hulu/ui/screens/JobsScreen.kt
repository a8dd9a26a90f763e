/*
 * Shows the jobs tab: a top bar that collapses as the list scrolls, a strip of category bubbles,
 * city and job-type filter chips, and a paged job list with pull-to-refresh. The selected city ids
 * and job-type ids are expanded into position tags and folded with the language code into a
 * signature. That signature keys both the JobsScreenMemory cache and every list state holder.
 * loadJobs is the single writer of those holders. It either replaces the list (reset) or appends
 * the next cursor page, and saves each result back to the cache under the signature. A reset
 * clears the list-interaction flag, so the scroll-driven next-page loading waits until the user
 * scrolls away from the top again.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.mivatix.hulu.R
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.HotJobPositionCategoryConfigItem
import com.mivatix.hulu.core.jobs.HotJobPositionItem
import com.mivatix.hulu.core.jobs.I18nText
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.core.jobs.ListJdsParams
import com.mivatix.hulu.core.jobs.toJobPosting
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.CoreFallbacks
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.app.PickerNode
import com.mivatix.hulu.ui.components.CollapsibleTopBar
import com.mivatix.hulu.ui.components.JobFilterChipButton
import com.mivatix.hulu.ui.components.JobFilterChipIcons
import com.mivatix.hulu.ui.components.PageEmptyState
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.MivatixColors
import com.mivatix.hulu.ui.theme.brandOrange
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Filters, dictionaries and callbacks come in as parameters, and the list state is owned here.
 * Changing the city set, the resolved tags or the language changes jobsSignature, which recreates
 * every holder keyed on it. Each recreated holder is seeded from the cache entry for the new
 * signature or starts empty. The three LaunchedEffects that follow then restore or fetch the first
 * page, watch for the first scroll, and page on demand. The pull-to-refresh and retry actions call
 * the same reset load with the same holders.
 */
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
    onShowLanguageChange: () -> Unit,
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
    // Rebuilt only when the language changes. It supplies the toast text used when a load fails
    // without an exception message.
    val coreCopy = remember(language) { CoreFallbacks.of(language) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // The collapse distance is the gap between the two bar heights, 88 dp minus 50 dp, which is 38
    // dp. At a density of 2.0 that is 76 px. scrollFraction uses it as the full collapse distance.
    val topBarCollapseThresholdPx = remember(density) {
        with(density) { (JobsTopBarExpandedHeight - JobsTopBarCollapsedHeight).toPx() }
    }
    val isTopBarCollapsed by remember(listState, topBarCollapseThresholdPx) {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset >= topBarCollapseThresholdPx.roundToInt()
        }
    }
    // These lists are keyed on language.code rather than the language value, so they are rebuilt
    // only when the code itself changes.
    val stripCategories = remember(hotJobCategoryConfigs, language.code) {
        toCategoryStripUiCategories(hotJobCategoryConfigs, language)
    }
    val uiCategories = remember(jobPositionDictionary, language.code) {
        toUiCategories(jobPositionDictionary, language)
    }
    val jobPositionTagMap = remember(jobTypeTree, hotJobPositions) {
        buildJobPositionTagMap(jobTypeTree, hotJobPositions)
    }
    // The first non-empty source wins. Active hot-category configs come first, then the
    // job-position dictionary, and otherwise the five fixed categories labelled from copy.
    val categories = remember(copy, stripCategories, uiCategories) {
        stripCategories.ifEmpty { uiCategories.ifEmpty { fallbackCategories(copy) } }
    }
    // Selected ids are turned into leaf tags. Selecting a parent job type sends every leaf under
    // it, and an id missing from the map is sent as itself.
    val effectiveJobPositionTags = remember(selectedJobTypeIds, jobPositionTagMap) {
        resolveJobPositionTags(selectedJobTypeIds, jobPositionTagMap)
    }
    // Sorting makes the key independent of set order. Language code "L" with cities {b, a} and
    // tags {t} always gives "L|a,b|t".
    val jobsSignature = remember(language.code, selectedCityIds, effectiveJobPositionTags) {
        buildJobsSignature(language.code, selectedCityIds, effectiveJobPositionTags)
    }
    // The cache is read on every composition. The holders below use it only when they are created,
    // which happens on the first composition and on each change of jobsSignature.
    val cachedJobs = JobsScreenMemory.get(jobsSignature)
    val hasCachedJobs = cachedJobs != null
    // Every holder below is recreated on a signature change. Without a cached entry, isRefreshing
    // starts true and initialLoadCompleted starts false, so the loading placeholder shows at once
    // instead of the empty state. With a cached entry, the cached rows and cursors show
    // immediately and no refresh indicator runs.
    val jobs = remember(jobsSignature) { mutableStateOf(cachedJobs?.jobs ?: emptyList()) }
    val nextCursor = remember(jobsSignature) { mutableStateOf<String?>(cachedJobs?.nextCursor) }
    val isRefreshing = remember(jobsSignature) { mutableStateOf(!hasCachedJobs) }
    val initialLoadCompleted = remember(jobsSignature) { mutableStateOf(hasCachedJobs) }
    val isLoadingMore = remember(jobsSignature) { mutableStateOf(false) }
    val hasUserInteractedWithList = remember(jobsSignature) { mutableStateOf(false) }
    // This holds the last cursor sent for a next page. loadJobs compares against it so the same
    // page is not requested twice in a row.
    val lastRequestedNextCursor = remember(jobsSignature) { mutableStateOf(cachedJobs?.lastRequestedCursor) }
    // Maps every dictionary code at any depth to its localized label. It is used to relabel job
    // tags.
    val jobPositionCodeLabelMap = remember(jobPositionDictionary, language.code) {
        toCodeLabelMap(jobPositionDictionary, language)
    }
    // These wrappers always hold the latest values. The long-running paging flow can read them
    // without its LaunchedEffect restarting each time a load starts or ends.
    val latestNextCursor = rememberUpdatedState(nextCursor.value)
    val latestIsLoadingMore = rememberUpdatedState(isLoadingMore.value)
    val latestIsRefreshing = rememberUpdatedState(isRefreshing.value)

    // Logs a screen view each time the tab becomes active, and again on a language change while it
    // is active.
    LaunchedEffect(language.code, isActive) {
        if (isActive) {
            AnalyticsTracker.logScreen(
                analytics = analytics,
                screenName = "jobs_tab",
                language = language.code,
                environment = AppConfig.current.environment.rawValue
            )
        }
    }

    // When the dictionary or language yields a new label map, rows already shown are relabelled in
    // place. The cache is written only if at least one row actually changed. remapJobTags returns
    // the same instance for rows without codes, which keeps that comparison cheap.
    LaunchedEffect(jobPositionCodeLabelMap) {
        val currentJobs = jobs.value
        if (currentJobs.isEmpty()) return@LaunchedEffect
        val remappedJobs = currentJobs.map { remapJobTags(jobPositionCodeLabelMap, it) }
        if (remappedJobs != currentJobs) {
            jobs.value = remappedJobs
            JobsScreenMemory.save(
                signature = jobsSignature,
                jobs = remappedJobs,
                nextCursor = nextCursor.value,
                lastRequestedCursor = lastRequestedNextCursor.value
            )
        }
    }

    // The first page is resolved only while the tab is active and the job-type tree has finished
    // loading, because the tags depend on that tree. The effect reruns when either flag flips or
    // the signature changes.
    LaunchedEffect(jobsSignature, isActive, isJobTypeLoading) {
        if (!isActive) {
            return@LaunchedEffect
        }
        if (isJobTypeLoading) {
            return@LaunchedEffect
        }
        // hasCachedJobs and cachedJobs are the values captured in the composition that launched
        // this effect. The holders are reassigned from them so the shown list matches the cache
        // entry.
        if (hasCachedJobs) {
            jobs.value = cachedJobs?.jobs ?: emptyList()
            nextCursor.value = cachedJobs?.nextCursor
            lastRequestedNextCursor.value = cachedJobs?.lastRequestedCursor
        } else {
            // Jumping to the top first means the new first page is not shown scrolled partway down
            // from the old list position.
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

    // Keyed on the holder too, so a new jobsSignature restarts this on its new flag.
    LaunchedEffect(listState, isActive, hasUserInteractedWithList) {
        // An inactive tab collects nothing. The effect restarts, and collection resumes, when
        // isActive turns true.
        if (!isActive) {
            return@LaunchedEffect
        }
        // The flag is only ever set to true here. It drops back to false when a new jobsSignature
        // recreates it or a reset load clears it; the next scroll away from the top sets it again.
        InteractionTrueFlow(
            snapshotFlow {
                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
            }
        ).collect(InteractedCollector(hasUserInteractedWithList))
    }

    // Loads the next page once the user has scrolled near the end of the list.
    LaunchedEffect(listState, hasUserInteractedWithList.value, isActive) {
        // The effect is keyed on the flag's current value, so it restarts whenever the flag flips.
        // A new signature brings a fresh flag at false, which stops collection, so the collector
        // never keeps writing into the old signature's holders. Until the user scrolls, a first
        // page whose end already fits on screen does not fetch another page.
        if (!isActive || !hasUserInteractedWithList.value) {
            return@LaunchedEffect
        }
        // The near-end test is passed to LoadMoreFlow together with the latest cursor, refresh and
        // load-more holders. distinctUntilChanged forwards a value only when it differs from the
        // previous one.
        LoadTriggerFlow(
            LoadMoreFlow(
                snapshotFlow {
                    // Near the end means the last visible index is within two of the total item
                    // count. The count includes the strip and the filter bar. With those two plus
                    // 20 rows, the total is 22, so it turns true once index 20 (the nineteenth
                    // row) is visible.
                    listState.layoutInfo.totalItemsCount > 0 &&
                        (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >=
                        listState.layoutInfo.totalItemsCount - 2
                },
                latestNextCursor,
                latestIsRefreshing,
                latestIsLoadingMore
            ).distinctUntilChanged()
        ).collect(
            JobsLoadCollector(
                context = context,
                language = language,
                selectedCityIds = selectedCityIds,
                effectiveJobPositionTags = effectiveJobPositionTags,
                jobsSignature = jobsSignature,
                analytics = analytics,
                coreCopy = coreCopy,
                isRefreshing = isRefreshing,
                hasInteractedWithList = hasUserInteractedWithList,
                lastRequestedCursor = lastRequestedNextCursor,
                isLoadingMore = isLoadingMore,
                nextCursor = nextCursor,
                jobs = jobs,
                jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                hasInitialLoadCompleted = initialLoadCompleted
            )
        )
    }

    // Only the active tab sets the system bar colours: an orange status bar with light icons, and
    // a navigation bar matching the background.
    if (isActive) ApplySystemBars(
        statusBarColor = brandOrange,
        darkStatusBarIcons = false,
        navigationBarColor = colors.backgroundPrimary,
        darkNavigationBarIcons = !colors.isDark
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundGrouped)
    ) {
        // This strip is the height of the top system-bar inset and is painted orange. The orange
        // top bar below therefore appears to run up under the status bar.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.systemBars)
                .background(brandOrange)
        )
        // scrollFraction reads the list's scroll position during composition, so the bar
        // recomposes as the list scrolls.
        JobsTopBar(
            copy = copy,
            collapseFraction = scrollFraction(topBarCollapseThresholdPx, listState),
            onOpenSearch = onOpenSearch
        )
        // The pull indicator spins only when rows are present. With an empty list, the PageLoading
        // item inside the list shows the progress instead.
        PullToRefreshBox(
            isRefreshing = isRefreshing.value && jobs.value.isNotEmpty(),
            onRefresh = {
                scope.launch {
                    // A pull scrolls to the strip at index 0 and then runs a full reset load. That
                    // load clears the list-interaction flag, so next-page loading waits for a new
                    // scroll.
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
            PullToRefreshContent(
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
 * Together with the collapsed height, this fixes the collapse distance: 88 dp minus 50 dp gives 38
 * dp.
 */
private val JobsTopBarExpandedHeight = 88.dp

private val JobsTopBarCollapsedHeight = 50.dp

/**
 * Sent as the limit of every page request, both the first page and each cursor page.
 */
internal const val JOBS_PAGE_SIZE = 20

internal fun scrollFraction(collapseDistancePx: Float, listState: LazyListState): Float {
    // A distance of zero or less counts as fully scrolled, which avoids dividing by zero.
    if (collapseDistancePx <= 0f) return 1f
    // Once the first item has scrolled off, the top bar counts as fully collapsed, whatever the
    // offset of the item now at the top.
    val distance = if (listState.firstVisibleItemIndex > 0) {
        collapseDistancePx
    } else {
        listState.firstVisibleItemScrollOffset.toFloat()
    }
    // For example, an offset of 150 with a 300 px distance gives 0.5, and any item past the first
    // gives 1.
    return (distance / collapseDistancePx).coerceIn(0f, 1f)
}

// Replaces job type codes with their localized labels, dropping codes without a label.
internal fun remapJobTags(
    l10n: Map<String, String>,
    job: JobPosting,
): JobPosting {
    // Returning the same instance keeps rows without codes unchanged. The equality check in the
    // relabelling effect then sees no change for them.
    if (job.jobTypeCodes.isEmpty()) return job
    val mapped = job.jobTypeCodes.mapNotNull { code ->
        val key = code.trim()
        if (key.isEmpty()) {
            null
        } else {
            // A tag relabelled before (a cached list) is already a label and stays; before the
            // dictionary has loaded, the code stays for the relabelling once it comes.
            l10n[key]?.takeIf { it.isNotBlank() } ?: key.takeIf { l10n.isEmpty() || it in l10n.values }
        }
    }
    // Two codes can map to the same label, so duplicates are removed. Codes "a" and "b" both
    // labelled "Cook" give ["Cook"].
    return job.copy(jobTypeCodes = mapped.distinct())
}

/**
 * Fetches one page and writes the outcome into the holders and the cache. With reset it always
 * fetches the first page and replaces the list. Without reset it fetches the page at
 * nextCursorState and appends it, but only when no load is running and the cursor differs from the
 * last one requested. The flags set at the start are cleared in finally on success, failure and
 * cancellation alike.
 */
internal suspend fun loadJobs(
    context: Context,
    language: AppLanguage,
    selectedCityIds: Set<String>,
    effectiveJobPositionTags: Set<String>,
    jobsSignature: String,
    analytics: FirebaseAnalytics,
    coreCopy: CoreFallbackCopy,
    isRefreshingState: MutableState<Boolean>,
    hasUserInteractedWithListState: MutableState<Boolean>,
    lastRequestedNextCursorState: MutableState<String?>,
    isLoadingMoreState: MutableState<Boolean>,
    nextCursorState: MutableState<String?>,
    jobsState: MutableState<List<JobPosting>>,
    jobPositionCodeLabelMap: Map<String, String>,
    initialLoadCompletedState: MutableState<Boolean>,
    reset: Boolean,
) {
    // The elapsed-realtime clock is used for the duration logged on both success and failure. It
    // does not jump when the wall clock changes.
    val loadStart = SystemClock.elapsedRealtime()
    if (reset) {
        isRefreshingState.value = true
        // Clearing the interaction flag pauses scroll-driven paging until the user scrolls again
        // after this reset.
        hasUserInteractedWithListState.value = false
        lastRequestedNextCursorState.value = null
    } else {
        // All the checks and the flag and cursor writes below happen before the first suspension.
        // Two next-page triggers on the same thread therefore cannot both pass.
        if (isRefreshingState.value || isLoadingMoreState.value) return
        if (nextCursorState.value.isNullOrBlank()) return
        val cursor = nextCursorState.value
        // The same cursor is never requested twice in a row. The failure path clears
        // lastRequestedNextCursorState so a retry of that page is allowed.
        if (cursor.isNullOrBlank() ||
            cursor == lastRequestedNextCursorState.value
        ) {
            return
        }
        lastRequestedNextCursorState.value = cursor
        isLoadingMoreState.value = true
    }
    // Captured before the request. The reply's cursor is compared with the cursor that was
    // actually sent.
    val cursorForRequest = if (reset) null else nextCursorState.value
    try {
        val data = JobsApi.listJds(
            context = context,
            language = language,
            params = ListJdsParams(
                jobPositionTags = effectiveJobPositionTags.takeIf { it.isNotEmpty() }?.joinToString(","),
                locations = selectedCityIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                cursor = cursorForRequest,
                limit = JOBS_PAGE_SIZE,
            ),
        )
        val current = jobsState.value
        // Rows are relabelled with the map passed in for this call, so the tags match the current
        // language.
        val loaded = data.list.map { remapJobTags(jobPositionCodeLabelMap, it.toJobPosting(language)) }
        val merged = if (reset) {
            loaded
        } else {
            // A row whose id is already shown is dropped. If rows 1 to 20 are shown and the page
            // returns 20 and 21, only 21 is appended. This keeps every row id unique, which the
            // list keys need.
            current + loaded.filter { row -> current.none { it.id == row.id } }
        }
        jobsState.value = merged
        // A blank cursor, or one equal to the cursor just sent, becomes null. That ends paging
        // instead of requesting the same page forever.
        nextCursorState.value = data.nextCursor?.takeIf {
            it.isNotBlank() && it != cursorForRequest
        }
        // Each successful page is cached with both cursors. Returning to this signature later
        // shows the rows without a fetch.
        JobsScreenMemory.save(
            signature = jobsSignature,
            jobs = jobsState.value,
            nextCursor = nextCursorState.value,
            lastRequestedCursor = lastRequestedNextCursorState.value,
        )
        AnalyticsTracker.logApiListLoad(
            analytics = analytics,
            durationMs = SystemClock.elapsedRealtime() - loadStart,
            isSuccess = true,
        )
    } catch (e: CancellationException) {
        // Cancellation, such as leaving the composition, is rethrown untouched. It produces no
        // toast and does not clear the list; finally still resets the flags.
        throw e
    } catch (e: Throwable) {
        AnalyticsTracker.logApiListLoad(
            analytics = analytics,
            durationMs = SystemClock.elapsedRealtime() - loadStart,
            isSuccess = false,
        )
        // Clearing lastRequestedNextCursorState after a failed next page lets the next scroll
        // request that cursor again.
        if (!reset) lastRequestedNextCursorState.value = null
        // The exception's own message is shown when present. Otherwise the localized fallback text
        // is used.
        showAppToast(context, e.message ?: coreCopy.jobsLoadFailed)
        if (reset) {
            // A failed first page leaves an empty list with no cursor and caches that state. With
            // initialLoadCompleted set in finally, the empty state and its retry button then
            // appear.
            jobsState.value = emptyList()
            nextCursorState.value = null
            JobsScreenMemory.save(
                signature = jobsSignature,
                jobs = jobsState.value,
                nextCursor = nextCursorState.value,
                lastRequestedCursor = lastRequestedNextCursorState.value,
            )
        }
    } finally {
        if (reset) {
            // Set even when the load failed, so the screen leaves the loading placeholder for the
            // empty state.
            initialLoadCompletedState.value = true
            isRefreshingState.value = false
        } else {
            isLoadingMoreState.value = false
        }
    }
}

// Pull-to-refresh body: category strip, filter bar, loading or empty state, job rows and paging footer.
@Composable
private fun PullToRefreshContent(
    listState: LazyListState,
    categories: List<UiJobCategory>,
    analytics: FirebaseAnalytics,
    onOpenCategory: (String) -> Unit,
    copy: AppCopy,
    selectedCities: List<String>,
    selectedJobTypes: List<String>,
    onOpenCityPicker: () -> Unit,
    onOpenJobTypePicker: () -> Unit,
    onOpenSearch: () -> Unit,
    initialLoadCompletedState: MutableState<Boolean>,
    isRefreshingState: MutableState<Boolean>,
    isJobTypeLoading: Boolean,
    jobsList: List<JobPosting>,
    scope: CoroutineScope,
    hasUserInteractedWithListState: MutableState<Boolean>,
    lastRequestedNextCursorState: MutableState<String?>,
    isLoadingMoreState: MutableState<Boolean>,
    nextCursorState: MutableState<String?>,
    context: Context,
    language: AppLanguage,
    selectedCityIds: Set<String>,
    effectiveJobPositionTags: Set<String>,
    jobsState: MutableState<List<JobPosting>>,
    jobPositionCodeLabelMap: Map<String, String>,
    jobsSignature: String,
    coreCopy: CoreFallbackCopy,
    favorites: List<String>,
    onToggleSave: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
    colors: MivatixColors,
) {
    // Items are laid out in a fixed order: the strip at index 0, the filter bar at index 1, then
    // one status item, the job rows and the paging footer. The near-end check in JobsScreen counts
    // these two header items in the total.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp),
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {

            // Each category tap is logged with the category label and then opened by its id.
            item {
                CategoryStrip(
                    categories,
                    { category ->
                        AnalyticsTracker.logJobPromotionClick(analytics, category.label)
                        onOpenCategory(category.id)
                    },
                )
            }
            item {
                FilterBar(
                    copy,
                    selectedCities,
                    selectedJobTypes,
                    {
                        // Selected labels are joined with commas, e.g. ["A","B"] gives "A,B"; an
                        // empty selection joins to "" and is logged as "all". Logging happens before
                        // the filter opens.
                        val addr =
                            selectedCities.joinToString(",").ifBlank { "all" }
                        AnalyticsTracker.logJobFilterAddress(analytics, addr)
                        onOpenCityPicker()
                    },
                    {
                        val cat =
                            selectedJobTypes.joinToString(",").ifBlank { "all" }
                        AnalyticsTracker.logJobFilterCategory(analytics, cat)
                        onOpenJobTypePicker()
                    },
                    onOpenSearch,
                )
            }
            // The loading and empty conditions are exact opposites, so at most one of those items
            // appears. Either one appears only while the list has no rows.
            if (!initialLoadCompletedState.value || isRefreshingState.value || isJobTypeLoading) {
                if (jobsList.isEmpty()) {
                    item {
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 36.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            PageLoading(message = copy.pickerLoading)
                        }
                    }
                }
            }
            // The empty state appears only once the first load has completed, with no refresh
            // running and job types loaded.
            if (initialLoadCompletedState.value && !isRefreshingState.value && !isJobTypeLoading) {
                if (jobsList.isEmpty()) {
                    item {
                        jobsScreenEmptyItem(
                            copy,
                            scope,
                            listState,
                            isRefreshingState,
                            hasUserInteractedWithListState,
                            lastRequestedNextCursorState,
                            isLoadingMoreState,
                            nextCursorState,
                            context,
                            language,
                            selectedCityIds,
                            effectiveJobPositionTags,
                            jobsState,
                            jobPositionCodeLabelMap,
                            jobsSignature,
                            analytics,
                            coreCopy,
                            initialLoadCompletedState,
                        )
                    }
                }
            }
            // Compose requires item keys to be unique within the list, so jobListKey, which
            // JobsScreenItem keys the rows by, must give a distinct value for every row.
            JobsScreenItem(
                jobsList,
                copy,
                language,
                favorites,
                onToggleSave,
                analytics,
                onOpenDetail,
            )
            // The footer follows the rows only while the next page is loading. It is driven by
            // isLoadingMoreState, not isRefreshingState.
            if (isLoadingMoreState.value) {
                // The footer is added as an extra item, so it also raises totalItemsCount while a
                // page is loading.
                item {
                    pickerLoadingItem(copy, colors)
                }
            }

    }
}

// Empty state of the jobs list with a retry button that reloads the list in the given scope.
@Composable
private fun LazyItemScope.jobsScreenEmptyItem(
    copy: AppCopy,
    scope: CoroutineScope,
    listState: LazyListState,
    isRefreshingState: MutableState<Boolean>,
    hasUserInteractedWithListState: MutableState<Boolean>,
    lastRequestedNextCursorState: MutableState<String?>,
    isLoadingMoreState: MutableState<Boolean>,
    nextCursorState: MutableState<String?>,
    context: Context,
    language: AppLanguage,
    selectedCityIds: Set<String>,
    effectiveJobPositionTags: Set<String>,
    jobsState: MutableState<List<JobPosting>>,
    jobPositionCodeLabelMap: Map<String, String>,
    jobsSignature: String,
    analytics: FirebaseAnalytics,
    coreCopy: CoreFallbackCopy,
    initialLoadCompletedState: MutableState<Boolean>
) {
    // The retry button runs in the scope passed in, not in an effect. A recomposition does not
    // cancel a retry that is in flight.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PageEmptyState(message = copy.noDataText)
        Button(
            onClick = {
                scope.launch {
                    // The retry writes its results through the passed MutableState holders. The
                    // ids, tags and signature it uses are the values this item received when it
                    // was last composed.
                    resetAndLoadJobs(
                        listState = listState,
                        context = context,
                        language = language,
                        selectedCityIds = selectedCityIds,
                        effectiveJobPositionTags = effectiveJobPositionTags,
                        jobsSignature = jobsSignature,
                        analytics = analytics,
                        copy = coreCopy,
                        isRefreshing = isRefreshingState,
                        hasInteractedWithList = hasUserInteractedWithListState,
                        lastRequestedCursor = lastRequestedNextCursorState,
                        isLoadingMore = isLoadingMoreState,
                        nextCursor = nextCursorState,
                        jobs = jobsState,
                        jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                        hasInitialLoadCompleted = initialLoadCompletedState
                    )
                }
            },
            modifier = Modifier
                .padding(top = 8.dp)
                .widthIn(min = 84.dp)
                .height(36.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = brandOrange,
                contentColor = Color.White
            )
        ) {
            Text(
                text = copy.retryAction,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Rows are keyed by job id alone. Compose keeps each row's state when rows move, and the id filter
 * in loadJobs keeps the keys unique across pages.
 */
internal fun jobListKey(index: Int, item: JobPosting): Any = item.id

/**
 * Footer row shown inside the list while the next page is loading.
 */
@Composable
private fun LazyItemScope.pickerLoadingItem(copy: AppCopy, colors: MivatixColors) {
    // The footer shows the picker-loading text in the secondary text colour, with 20 dp of space
    // above and below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = copy.pickerLoading,
            color = colors.textSecondary
        )
    }
}

/**
 * The bar's progress value is forwarded to the brand block as its collapse fraction. The search
 * action stays on the right at every height.
 */
@Composable
private fun JobsTopBar(
    copy: AppCopy,
    collapseFraction: Float,
    onOpenSearch: () -> Unit
) {
    val colors = AppTheme.colors
    CollapsibleTopBar(
        collapseFraction = collapseFraction,
        expandedHeight = JobsTopBarExpandedHeight,
        collapsedHeight = JobsTopBarCollapsedHeight,
        backgroundColor = brandOrange,
        horizontalPadding = 16.dp,
        expandedTopPadding = 8.dp,
        leftContent = { progress ->
            JobsTopBarBrand(copy = copy, collapseFraction = progress)
        },
        rightContent = {
            JobsTopBarSearchAction(onClick = onOpenSearch)
        }
    )
}

@Composable
private fun CategoryStrip(
    categories: List<UiJobCategory>,
    onOpenCategory: (UiJobCategory) -> Unit,
) {
    // Tapping a bubble opens its category and animates the strip so that bubble is centred. The
    // sizes below are converted to pixels to match the fixed 68 dp bubble width, the 12 dp spacing
    // and the 16 dp padding used in the layout.
    val c = AppTheme.colors
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // This width is 0 until the first layout. The centring in onClick is skipped until then.
    var viewportWidth by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val bubbleWidth = with(density) { 68.dp.toPx() }
    val spacing = with(density) { 12.dp.toPx() }
    val horizontalPadding = with(density) { 16.dp.toPx() }

    // onSizeChanged sits before horizontalScroll, so it measures the visible width. The padding
    // sits after horizontalScroll, inside the scrolled content, which is why itemStart includes
    // the 16 dp padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surface)
            .onSizeChanged { viewportWidth = it.width }
            .horizontalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        categories.forEachIndexed { index, category ->
            CategoryBubble(
                categoryIndex = index,
                label = category.label,
                iconUrl = category.iconUrl,
                selected = false,
                onClick = {
                    onOpenCategory(category)
                    // Scroll so the tapped bubble is centred in the visible strip.
                    if (viewportWidth > 0) {
                        // At density 1, index 3 starts at 16 + 3 × 80 = 256 px. Its centre is 290,
                        // so a 360 px viewport targets 290 − 180 = 110. The target is clamped to 0
                        // through the scroll maximum.
                        val itemStart = horizontalPadding + index * (bubbleWidth + spacing)
                        val target = (itemStart + bubbleWidth / 2 - viewportWidth / 2)
                            .coerceIn(0f, scroll.maxValue.toFloat())
                        scope.launch { animateCategoryScroll(scroll, target) }
                    }
                },
            )
        }
    }
}

@Composable
private fun FilterBar(
    copy: AppCopy,
    selectedCities: List<String>,
    selectedJobTypes: List<String>,
    onOpenCityPicker: () -> Unit,
    onOpenJobTypePicker: () -> Unit,
    onOpenSearch: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each chip shows the first selected label or the default text. A count appears only above
        // one, so ["A", "B", "C"] shows "A" with a count of 3.
        JobFilterChipButton(
            label = selectedCities.firstOrNull() ?: copy.selectedCitiesLabel,
            count = selectedCities.size.takeIf { it > 1 },
            icon = JobFilterChipIcons.mapPin,
            onClick = onOpenCityPicker,
        )
        JobFilterChipButton(
            label = selectedJobTypes.firstOrNull() ?: copy.selectedTypesLabel,
            count = selectedJobTypes.size.takeIf { it > 1 },
            icon = JobFilterChipIcons.grid,
            onClick = onOpenJobTypePicker,
        )
        // The weighted spacer takes the remaining width, pushing the search button to the end of
        // the row.
        Spacer(Modifier.weight(1f))
        SearchFilterButton(label = copy.jobsSearchAction, onClick = onOpenSearch)
    }
}

/**
 * CategoryStrip always passes selected as false, so only the unselected styling is ever drawn from
 * there.
 */
@Composable
private fun CategoryBubble(
    categoryIndex: Int,
    label: String,
    iconUrl: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // With a remembered interaction source and a null indication, taps on a bubble draw no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .width(68.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Dark theme uses a flat warm surface; light theme flips the gradient direction when selected.
        val iconBg = if (colors.isDark) {
            Brush.linearGradient(listOf(colors.warmSurface, colors.warmSurface))
        } else if (selected) {
            Brush.linearGradient(
                listOf(Color(0xFFFFE8D6), Color(0xFFFFF6F0)),
            )
        } else {
            Brush.linearGradient(
                listOf(Color(0xFFFFF6F0), Color(0xFFFFE8D6)),
            )
        }
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(iconBg)
                .border(
                    width = if (selected) 1.dp else 0.dp,
                    color = if (selected) brandOrange.copy(alpha = 0.45f) else Color.Transparent,
                    shape = RoundedCornerShape(14.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is optional; Fit keeps the whole artwork visible inside the bubble.
            if (!iconUrl.isNullOrBlank()) {
                SubcomposeAsyncImage(
                    model = iconUrl,
                    contentDescription = label,
                    modifier = Modifier.size(38.dp),
                    loading = {},
                    error = {},
                    contentScale = ContentScale.Fit,
                )
            }
        }
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = if (selected) brandOrange else colors.textSecondary,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
private fun RowScope.SearchFilterButton(
    modifier: Modifier = Modifier,
    label: String,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // Clip comes before background and clickable, so both the fill and the press feedback stay
    // inside the 20 dp rounded shape.
    val triggerModifier = modifier
        .clip(RoundedCornerShape(20.dp))
        .background(colors.surface)
        .border(0.5.dp, colors.border, RoundedCornerShape(20.dp))
        .clickable(onClick = onClick)
        .height(30.dp)
        .padding(horizontal = 10.dp)
    Row(
        modifier = triggerModifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.textTertiary,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = label,
            color = colors.textTertiary,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}

// Expanded logo and slogan fade out as the bar collapses, while a smaller logo fades in.
@Composable
private fun JobsTopBarBrand(
    copy: AppCopy,
    collapseFraction: Float,
) {
    val colors = AppTheme.colors
    // The title fades out over the first 55% of the collapse, while the small logo fades in from
    // 20% to 100%. At a fraction of 0.275, titleAlpha is 0.5 and brandAlpha is about 0.09.
    val titleAlpha = (1f - (collapseFraction / 0.55f)).coerceIn(0f, 1f)
    val brandAlpha = ((collapseFraction - 0.2f) / 0.8f).coerceIn(0f, 1f)
    // The expanded logo shrinks linearly with the collapse, so a fraction of 0.5 gives 30 dp.
    val logoHeight = lerp(38.dp, 22.dp, collapseFraction)

    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .alpha(titleAlpha),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.logo_label_white),
                contentDescription = copy.appName,
                modifier = Modifier.height(logoHeight),
                contentScale = ContentScale.Fit,
            )
            // The colour alpha multiplies the column's alpha. At titleAlpha 0.5 the slogan draws
            // at 0.5 × 0.5 × 0.92, which is 0.23.
            Text(
                text = copy.slogan,
                color = Color.White.copy(alpha = titleAlpha * 0.92f),
                fontSize = 13.sp,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The collapsed logo shares the Box with the expanded column. The two overlap at the top
        // start and cross-fade.
        Image(
            painter = painterResource(R.drawable.logo_label_white),
            contentDescription = copy.appName,
            modifier = Modifier.height(36.dp).alpha(brandAlpha),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun JobsTopBarSearchAction(
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    // Dark theme uses the secondary surface. Light theme uses 30% white over the orange bar.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(
                if (colors.isDark) {
                    colors.surfaceSecondary
                } else {
                    Color.White.copy(alpha = 0.30f)
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (colors.isDark) colors.textPrimary else Color.White,
        )
    }
}

/**
 * These ids are fixed strings passed to onOpenCategory when neither remote source produced any
 * category.
 */
private fun fallbackCategories(copy: AppCopy): List<UiJobCategory> {
    return listOf(
        UiJobCategory("business", copy.categoryBusiness, null),
        UiJobCategory("service", copy.categoryService, null),
        UiJobCategory("manufacturing", copy.categoryManufacturing, null),
        UiJobCategory("hotel", copy.categoryHotel, null),
        UiJobCategory("logistics", copy.categoryLogistics, null)
    )
}

/**
 * Only top-level dictionary items are used, ordered by sortOrder. An item whose code and value are
 * both blank is dropped. The label falls back from the language text, to the value, to the code.
 * The icon is the first asset's url1x.
 */
private fun toUiCategories(dictionaryItems: List<DictionaryItemResponse>, language: AppLanguage): List<UiJobCategory> {
    return dictionaryItems
        .sortedBy { it.sortOrder }
        .mapNotNull { item ->
            val code = item.code.ifBlank { item.value }
            if (code.isBlank()) return@mapNotNull null
            val label = resolve(item.text, language).ifBlank { item.value }.ifBlank { code }
            UiJobCategory(code, label, item.extra?.assets?.firstOrNull()?.url1x)
        }
}

private fun toCategoryStripUiCategories(items: List<HotJobPositionCategoryConfigItem>, language: AppLanguage): List<UiJobCategory> {
    // The when is exhaustive over AppLanguage, so a new language value must be given a translation
    // key here before this compiles.
    val languageKey = when (language) {
        AppLanguage.CHINESE -> "zh_CN"
        AppLanguage.ENGLISH -> "en_US"
        AppLanguage.KHMER -> "km_KH"
    }
    // Sorting comes before distinctBy, so for a repeated id the entry with the lowest sortOrder is
    // kept. Inactive items and blank ids are dropped, and the label falls back to any non-blank
    // translation and then to the id.
    return items
        .sortedBy { it.sortOrder }
        .mapNotNull { item ->
            if (!item.isActive) return@mapNotNull null
            val id = item.id.trim()
            if (id.isEmpty()) return@mapNotNull null
            val label = item.nameTranslations[languageKey]
                ?.takeIf { it.isNotBlank() }
                ?: item.nameTranslations.values.firstOrNull { it.isNotBlank() }
                ?: id
            UiJobCategory(
                id = id,
                label = label,
                iconUrl = item.imageUrl
            )
        }
        .distinctBy { it.id }
}

/**
 * Builds a map from each selectable id to the tags it stands for. Tree nodes are entered first and
 * hot positions second, so a hot position with the same id replaces the tree entry. Insertion
 * order is kept.
 */
private fun buildJobPositionTagMap(
    jobTypeTree: List<PickerNode>,
    hotJobPositions: List<HotJobPositionItem>
): Map<String, Set<String>> {
    val tagMap = linkedMapOf<String, Set<String>>()

    // Leaf nodes map to themselves, parent nodes to all leaf ids beneath them.
    fun walkJobPositionTags(node: PickerNode) {
        val nodeId = node.id.trim()
        if (nodeId.isNotEmpty()) {
            tagMap[nodeId] = if (node.children.isEmpty()) {
                setOf(nodeId)
            } else {
                collectLeafIds(node)
            }
        }
        // Every node is visited. For A → {B → {C, D}, E} the map gains A → {C, D, E}, B → {C, D},
        // C → {C}, D → {D} and E → {E}.
        node.children.forEach(::walkJobPositionTags)
    }

    jobTypeTree.forEach(::walkJobPositionTags)
    hotJobPositions.forEach { position ->
        val id = position.id.trim()
        val collectionIds = position.collectionIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toCollection(linkedSetOf())
        // A hot position without any non-blank collection id adds nothing and leaves an earlier
        // tree entry in place.
        if (id.isNotEmpty() && collectionIds.isNotEmpty()) {
            tagMap[id] = collectionIds
        }
    }
    return tagMap
}

/**
 * Collects leaf ids depth-first in tree order. Blank leaves add nothing, so a parent whose leaves
 * are all blank gets an empty set.
 */
private fun collectLeafIds(node: PickerNode): Set<String> {
    if (node.children.isEmpty()) {
        return if (node.id.isBlank()) emptySet() else setOf(node.id)
    }
    return node.children.fold(linkedSetOf()) { acc, child ->
        acc.addAll(collectLeafIds(child))
        acc
    }
}

/**
 * Each selected id is trimmed and expanded through the map. A blank id adds nothing, and an id
 * that is unknown or maps to an empty set is kept as itself. With the tree above, {"B", "X"} gives
 * {C, D, X}.
 */
private fun resolveJobPositionTags(selectedIds: Set<String>, jobPositionTagMap: Map<String, Set<String>>): Set<String> {
    return selectedIds.fold(linkedSetOf()) { acc, rawId ->
        val id = rawId.trim()
        val resolvedIds = if (id.isEmpty()) {
            emptySet()
        } else {
            jobPositionTagMap[id]?.takeIf { it.isNotEmpty() } ?: setOf(id)
        }
        acc.addAll(resolvedIds)
        acc
    }
}

/**
 * Works like collectLeafIds but on dictionary codes, gathering non-blank leaf codes in depth-first
 * order.
 */
private fun collectLeafCodes(node: DictionaryItemResponse): Set<String> {
    if (node.children.isEmpty()) {
        return if (node.code.isBlank()) emptySet() else setOf(node.code)
    }
    return node.children.fold(linkedSetOf()) { acc, child ->
        acc.addAll(collectLeafCodes(child))
        acc
    }
}

/**
 * The label is the translation for the current language if it is non-blank. Otherwise it is the
 * content, then the first non-blank translation, and finally an empty string that callers replace
 * with their own fallbacks.
 */
private fun resolve(text: I18nText, language: AppLanguage): String {
    val key = when (language) {
        AppLanguage.CHINESE -> "zh_CN"
        AppLanguage.ENGLISH -> "en_US"
        AppLanguage.KHMER -> "km_KH"
    }
    return text.translations[key]?.takeIf { it.isNotBlank() }
        ?: text.content.ifBlank { valueFromTranslations(text).orEmpty() }
}

private fun valueFromTranslations(text: I18nText): String? {
    return text.translations.values.firstOrNull { it.isNotBlank() }
}

/**
 * Parents and children alike are mapped from trimmed code to label. If a code appears twice, the
 * node visited later replaces the earlier label.
 */
internal fun toCodeLabelMap(dictionaryItems: List<DictionaryItemResponse>, language: AppLanguage): Map<String, String> {
    val map = linkedMapOf<String, String>()

    fun walk(node: DictionaryItemResponse) {
        val key = node.code.trim()
        if (key.isNotEmpty()) {
            val label = resolve(node.text, language).ifBlank { node.value }.ifBlank { key }
            map[key] = label
        }
        node.children.forEach(::walk)
    }

    dictionaryItems.forEach(::walk)
    return map
}

private fun buildJobsSignature(
    languageCode: String,
    selectedCityIds: Set<String>,
    selectedJobTypeIds: Set<String>
): String {
    return buildString {
        append(languageCode)
        append('|')
        append(selectedCityIds.sorted().joinToString(","))
        append('|')
        append(selectedJobTypeIds.sorted().joinToString(","))
    }
}

/**
 * Each channel is scaled to 0..255 and truncated, so an alpha of 0.5 becomes 127.
 */
private fun Color.toArgb(): Int = android.graphics.Color.argb(
    (alpha * 255f).toInt(),
    (red * 255f).toInt(),
    (green * 255f).toInt(),
    (blue * 255f).toInt()
)
