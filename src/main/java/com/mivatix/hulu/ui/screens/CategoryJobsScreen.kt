/*
 * Shows a paged, pull-to-refresh list of job postings for one category and the chosen cities,
 * titled from the hot category config or the job dictionary. The category id is expanded into job
 * position tags through a map built from the picker tree and the hot configs, and those tags plus
 * the city ids form both the API filter and the jobsSignature cache key. All list state lives in
 * MutableState holders keyed on that signature and seeded from CategoryJobsScreenMemory. loadJobs
 * fetches either a fresh first page (forceRefresh) or the next cursor page, then saves the result
 * back to that memory. Paging starts only after the user has scrolled, and a forced refresh clears
 * that flag.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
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
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.components.JobFilterChipButton
import com.mivatix.hulu.ui.components.JobFilterChipIcons
import com.mivatix.hulu.ui.components.PageEmptyState
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.textMuted
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryJobsScreen(
    copy: AppCopy,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    categoryId: String,
    selectedCityIds: Set<String>,
    selectedCities: List<String>,
    jobPositionDictionary: List<DictionaryItemResponse>,
    jobTypeTree: List<PickerNode>,
    hotJobPositions: List<HotJobPositionItem>,
    hotJobCategoryConfigs: List<HotJobPositionCategoryConfigItem>,
    favorites: List<String>,
    onBack: () -> Unit,
    onOpenCityPicker: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onToggleSave: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Fallback copy is resolved once per language; loadJobs uses it for the generic failure toast.
    val coreCopy = remember(language) { CoreFallbacks.of(language) }
    // Rebuilt only when the tree or hot configs change, since it walks the whole picker tree.
    val jobPositionTagMap = remember(jobTypeTree, hotJobPositions, hotJobCategoryConfigs) {
        buildCategoryJobPositionTagMap(jobTypeTree, hotJobPositions, hotJobCategoryConfigs)
    }
    // Keyed on language.code so labels are re-resolved when the language switches.
    val jobPositionCodeLabelMap = remember(jobPositionDictionary, language.code) {
        jobPositionDictionary.toCategoryCodeLabelMap(language)
    }
    // The title tries the hot category config first, then the dictionary tree, and ends at the raw
    // id, so it is never null.
    val pageTitle = remember(
        categoryId,
        jobPositionDictionary,
        hotJobCategoryConfigs,
        language.code,
    ) {
        findCategoryStripLabel(hotJobCategoryConfigs, categoryId, language)
            ?: findCategoryLabel(jobPositionDictionary, categoryId, language)
            ?: categoryId
    }
    // For example, a category "c" whose picker node has leaf children "a" and "b" yields
    // {"a","b"}, while an id missing from the map yields {"c"}.
    val categoryFilterCodes = remember(categoryId, jobPositionTagMap) {
        resolveCategoryJobPositionTags(setOf(categoryId), jobPositionTagMap)
    }
    // Cache key for the in-memory job list: language, category, cities and resolved tags.
    val jobsSignature = remember(
        language.code,
        categoryId,
        selectedCityIds,
        categoryFilterCodes,
    ) {
        "${language.code}|$categoryId|${selectedCityIds.sorted().joinToString(",")}|${categoryFilterCodes.sorted().joinToString(",")}"
    }
    // Every holder below is keyed on jobsSignature, so a new language, category, city set or tag
    // set discards the old holders and starts new ones seeded from memory.
    val cachedState = remember(jobsSignature) { CategoryJobsScreenMemory.get(jobsSignature) }
    val jobs = remember(jobsSignature) { mutableStateOf(cachedState?.jobs ?: emptyList<JobPosting>()) }
    val nextCursor = remember(jobsSignature) { mutableStateOf(cachedState?.nextCursor) }
    val lastRequestedCursor = remember(jobsSignature) { mutableStateOf(cachedState?.lastRequestedCursor) }
    // Starts true when nothing is cached, so the in-list loading row shows before the load effect
    // has run.
    val isRefreshingList = remember(jobsSignature) { mutableStateOf(cachedState == null) }
    val isLoadingMore = remember(jobsSignature) { mutableStateOf(false) }
    val hasInteractedWithList = remember(jobsSignature) { mutableStateOf(false) }
    // These wrappers let the long-running load-more flow read the current cursor and busy flags
    // without restarting each time they change.
    val latestNextCursor = rememberUpdatedState(nextCursor.value)
    val latestIsRefreshingList = rememberUpdatedState(isRefreshingList.value)
    val latestIsLoadingMore = rememberUpdatedState(isLoadingMore.value)

    // Logs the screen view once per language and category pair, not on every recomposition.
    LaunchedEffect(language.code, categoryId) {
        AnalyticsTracker.logScreen(
            analytics,
            "job_category_detail",
            language.code,
            AppConfig.current.environment.rawValue,
            categoryId,
        )
    }

    // When labels change after jobs are already shown (for example, the dictionary arrives after a
    // cached list), existing tags are remapped; state and memory are written only if something
    // actually changed.
    LaunchedEffect(jobPositionCodeLabelMap) {
        if (jobs.value.isEmpty()) return@LaunchedEffect
        val remappedJobs = jobs.value.map { job -> remapJobTags(jobPositionCodeLabelMap, job) }
        if (remappedJobs != jobs.value) {
            jobs.value = remappedJobs
            CategoryJobsScreenMemory.save(jobsSignature, remappedJobs, nextCursor.value, lastRequestedCursor.value)
        }
    }

    // A cached state means the list is shown as it was saved, with no network call; otherwise the
    // list is scrolled to the top before the first page is fetched, so the new results don't open
    // at an old scroll position.
    LaunchedEffect(jobsSignature) {
        if (cachedState != null) return@LaunchedEffect
        listState.scrollToItem(0)
        loadJobs(
            context = context,
            language = language,
            selectedCityIds = selectedCityIds,
            categoryFilterCodes = categoryFilterCodes,
            jobsSignature = jobsSignature,
            analytics = analytics,
            copy = coreCopy,
            isRefreshingList = isRefreshingList,
            hasInteractedWithList = hasInteractedWithList,
            lastRequestedCursor = lastRequestedCursor,
            isLoadingMore = isLoadingMore,
            nextCursor = nextCursor,
            jobs = jobs,
            jobPositionCodeLabelMap = jobPositionCodeLabelMap,
            forceRefresh = true,
        )
    }

    // Keyed on the holder too, so a new jobsSignature restarts this on its new flag.
    LaunchedEffect(listState, hasInteractedWithList) {
        // Any scroll away from the very top marks the list as touched. The filter means this only
        // ever sets the flag to true; it comes after the de-duplication, so a scroll after a
        // refresh back to the top sets the flag again.
        HasInteractedFilterFlow(
            snapshotFlow {
                // Both checks are needed because the header row sits at index 0, so scrolling
                // within it changes only the offset.
                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
            }
                .distinctUntilChanged()
        )
            .collect(HasInteractedWithListCollector(hasInteractedWithList))
    }

    // Reading the flag during composition makes it a key of the next effect, so that effect
    // restarts whenever the flag flips.
    val hasInteracted = hasInteractedWithList.value
    LaunchedEffect(listState, hasInteracted) {
        // Until the user has scrolled, no paging is attempted; a forced refresh resets the flag,
        // which restarts this effect and stops paging again.
        if (!hasInteractedWithList.value) return@LaunchedEffect
        // Load the next page once the last visible item is within two of the end.
        LoadMoreFilterFlow(
            LoadMoreMapFlow(
                snapshotFlow {
                    // The count includes the header and any loading, empty or footer rows. For
                    // example, with 22 items, a last visible index of 20 gives 20 >= 20, which is
                    // true.
                    val layoutInfo = listState.layoutInfo
                    val totalItems = layoutInfo.totalItemsCount
                    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                    totalItems > 0 && lastVisible >= totalItems - 2
                },
                latestNextCursor,
                latestIsRefreshingList,
                latestIsLoadingMore,
            ).distinctUntilChanged()
        ).collect(
            CategoryJobsLoadCollector(
                context = context,
                language = language,
                selectedCityIds = selectedCityIds,
                categoryFilterCodes = categoryFilterCodes,
                jobsSignature = jobsSignature,
                analytics = analytics,
                coreCopy = coreCopy,
                isRefreshing = isRefreshingList,
                hasInteractedWithList = hasInteractedWithList,
                lastRequestedCursor = lastRequestedCursor,
                isLoadingMore = isLoadingMore,
                nextCursor = nextCursor,
                jobs = jobs,
                jobPositionCodeLabelMap = jobPositionCodeLabelMap,
            )
        )
    }

    // The status bar uses the top bar's colour and the navigation bar the grouped background; the
    // dark-icon flags are the inverse of the theme's isDark.
    val colors = AppTheme.colors
    val systemBarColor = colors.backgroundPrimary
    ApplySystemBars(systemBarColor, !colors.isDark, colors.backgroundGrouped, !colors.isDark)

    Scaffold(
        topBar = {
            AppBackTopBar(
                title = pageTitle,
                onBack = onBack,
                backgroundColor = colors.backgroundPrimary,
            )
        },
        containerColor = colors.backgroundGrouped,
    ) { innerPadding ->
        val isRefreshing = isRefreshingList.value && jobs.value.isNotEmpty()
        // The pull indicator spins only when jobs are already shown; an empty list shows the
        // in-list loading row instead, so the two loading visuals never appear together.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                scope.launch {
                    // Launched in the composition's scope, so the refresh is cancelled if the
                    // screen leaves composition.
                    categoryJobsInitialLoad(
                        listState = listState,
                        context = context,
                        language = language,
                        selectedCityIds = selectedCityIds,
                        categoryFilterCodes = categoryFilterCodes,
                        jobsSignature = jobsSignature,
                        analytics = analytics,
                        coreCopy = coreCopy,
                        isRefreshing = isRefreshingList,
                        hasInteractedWithList = hasInteractedWithList,
                        lastRequestedCursor = lastRequestedCursor,
                        isLoadingMore = isLoadingMore,
                        nextCursor = nextCursor,
                        jobs = jobs,
                        jobPositionCodeLabelMap = jobPositionCodeLabelMap,
                    )
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // One snapshot feeds the count, keys and content, so all three agree within a single
            // composition.
            val visibleJobs = jobs.value
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
            ) {
                // The filter header is always item 0, ahead of any loading, empty or job rows.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With no cities the generic label is shown; otherwise the first city is
                        // shown, with a count only when there are more, so ["A","B","C"] shows "A"
                        // with 3.
                        val cityLabel = when {
                            selectedCities.isEmpty() -> copy.selectedCitiesLabel
                            else -> selectedCities.first()
                        }
                        val citySuffix = selectedCities.size.takeIf { it > 1 }
                        JobFilterChipButton(
                            label = cityLabel,
                            count = citySuffix,
                            icon = JobFilterChipIcons.mapPin,
                            onClick = onOpenCityPicker,
                        )
                    }
                }
                // The loading and empty rows are mutually exclusive, since they test the same flag
                // with opposite values and both require an empty list.
                if (isRefreshingList.value && visibleJobs.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 36.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            PageLoading(message = copy.pickerLoading)
                        }
                    }
                }
                if (!isRefreshingList.value && visibleJobs.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 36.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            PageEmptyState(message = copy.noDataText)
                        }
                    }
                }
                items(
                    count = visibleJobs.size,
                    key = ItemsIndexedKeyFunction(CategoryJobsItemKeyLambda, visibleJobs),
                    contentType = ItemsIndexedContentTypeFunction(visibleJobs),
                    itemContent = CategoryJobsItemContentLambda(
                        items = visibleJobs,
                        copy = copy,
                        language = language,
                        favorites = favorites,
                        onToggleSave = onToggleSave,
                        analytics = analytics,
                        onOpenDetail = onOpenDetail,
                    ),
                )
                // Footer row shown only while an appended page is in flight.
                if (isLoadingMore.value) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 20.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(copy.pickerLoading, color = textMuted)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Serves two modes. With forceRefresh it replaces the list with the first page. Without it, it
 * appends the page at nextCursor. Each mode sets only its own busy flag and clears only that flag
 * in finally. A guard that returns early does so before the try block, so no flag is left set.
 */
internal suspend fun loadJobs(
    context: android.content.Context,
    language: AppLanguage,
    selectedCityIds: Set<String>,
    categoryFilterCodes: Set<String>,
    jobsSignature: String,
    analytics: FirebaseAnalytics,
    copy: CoreFallbackCopy,
    isRefreshingList: MutableState<Boolean>,
    hasInteractedWithList: MutableState<Boolean>,
    lastRequestedCursor: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<String?>,
    jobs: MutableState<List<JobPosting>>,
    jobPositionCodeLabelMap: Map<String, String>,
    forceRefresh: Boolean,
) {
    val startedAt = SystemClock.elapsedRealtime()
    val cursor =
        when {
            // The refresh path clears the interaction flag and the last-requested cursor, so
            // paging stays off until the user scrolls again and the first next cursor is not
            // mistaken for a repeat.
            forceRefresh -> {
                isRefreshingList.value = true
                hasInteractedWithList.value = false
                lastRequestedCursor.value = null
                null
            }
            else -> {
                // No append while any load is running, when there is no next cursor, or when that
                // cursor is blank or was already requested, so one page is never fetched twice.
                if (isRefreshingList.value || isLoadingMore.value) return
                val pendingCursor = nextCursor.value ?: return
                if (pendingCursor.isBlank() || pendingCursor == lastRequestedCursor.value) {
                    return
                }
                lastRequestedCursor.value = pendingCursor
                isLoadingMore.value = true
                pendingCursor
            }
        }
    try {
        // Empty city or tag sets are sent as null rather than as an empty string.
        val response =
            JobsApi.listJds(
                context,
                language,
                ListJdsParams(
                    locations = selectedCityIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    jobPositionTags = categoryFilterCodes.takeIf { it.isNotEmpty() }?.joinToString(","),
                    cursor = cursor,
                    limit = JOBS_PAGE_SIZE,
                ),
            )
        val current = jobs.value
        // Incoming items are converted and their tags remapped to labels before they reach state.
        val incomingJobs = response.list.map { remapJobTags(jobPositionCodeLabelMap, it.toJobPosting(language)) }
        jobs.value =
            if (forceRefresh) {
                incomingJobs
            } else {
                // Appending drops incoming jobs whose id is already listed, for example current
                // [a,b] plus incoming [b,c] gives [a,b,c].
                current + incomingJobs.filterNot { newJob -> current.any { it.id == newJob.id } }
            }
        // A blank cursor, or one equal to the cursor just used, becomes null and ends paging. For
        // example, requesting "p2" and getting "p2" back stops further loads.
        nextCursor.value = response.nextCursor?.takeIf { it.isNotBlank() && it != cursor }
        CategoryJobsScreenMemory.save(jobsSignature, jobs.value, nextCursor.value, lastRequestedCursor.value)
        AnalyticsTracker.logApiListLoad(
            analytics,
            SystemClock.elapsedRealtime() - startedAt,
            true,
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Throwable) {
        AnalyticsTracker.logApiListLoad(
            analytics,
            SystemClock.elapsedRealtime() - startedAt,
            false,
        )
        // After a failed append the last-requested marker is cleared so the same nextCursor may be
        // tried again; nextCursor itself is kept.
        if (!forceRefresh) {
            lastRequestedCursor.value = null
        }
        // The server or exception message is preferred, and the localized fallback is used only
        // when it is null.
        showAppToast(context, error.message ?: copy.jobsLoadFailed)
        // A failed refresh leaves an empty list with no cursor and saves that, so the empty-state
        // row shows rather than stale results.
        if (forceRefresh) {
            jobs.value = emptyList()
            nextCursor.value = null
            CategoryJobsScreenMemory.save(jobsSignature, jobs.value, nextCursor.value, lastRequestedCursor.value)
        }
    } finally {
        if (forceRefresh) {
            isRefreshingList.value = false
        } else {
            isLoadingMore.value = false
        }
    }
}

/**
 * Depth-first search in tree order that returns the first node whose trimmed code (or value, when
 * the code is blank) equals categoryId. The label falls back from localized text to value to the
 * id itself.
 */
private fun findCategoryLabel(
    tree: List<DictionaryItemResponse>,
    categoryId: String,
    language: AppLanguage,
): String? {
    fun walk(item: DictionaryItemResponse): String? {
        val code = item.code.ifBlank { item.value }
        if (code.trim() == categoryId) {
            return resolveCategoryText(item.text, language).ifBlank { item.value }.ifBlank { categoryId }
        }
        for (child in item.children) {
            walk(child)?.let { return it }
        }
        return null
    }
    for (item in tree) {
        walk(item)?.let { return it }
    }
    return null
}

/**
 * Uses the first config whose trimmed id matches. It prefers the current language's translation,
 * then any non-blank translation in map order; null lets the caller fall back to the dictionary.
 */
private fun findCategoryStripLabel(
    configs: List<HotJobPositionCategoryConfigItem>,
    categoryId: String,
    language: AppLanguage,
): String? {
    val nameKey =
        when (language) {
            AppLanguage.CHINESE -> "zh_CN"
            AppLanguage.ENGLISH -> "en_US"
            AppLanguage.KHMER -> "km_KH"
        }
    val match = configs.find { it.id.trim() == categoryId } ?: return null
    val translations = match.nameTranslations ?: return null
    translations[nameKey]?.takeIf { it.isNotBlank() }?.let { return it }
    return translations.values.firstOrNull { it.isNotBlank() }
}

/**
 * Built in three passes, and a later pass overwrites an earlier one for the same id: picker nodes
 * first, then hot positions, then hot category configs.
 */
private fun buildCategoryJobPositionTagMap(
    categories: List<PickerNode>,
    hotPositions: List<HotJobPositionItem>,
    hotPositionCategories: List<HotJobPositionCategoryConfigItem>,
): Map<String, Set<String>> {
    val tagMap = linkedMapOf<String, Set<String>>()
    fun updateTagMapWithCategory(node: PickerNode) {
        val nodeId = node.id.trim()
        if (nodeId.isNotEmpty()) {
            // A leaf maps to itself and a parent to every leaf beneath it, for example node "c"
            // with children "a","b" gives c→{a,b}, a→{a}, b→{b}.
            tagMap[nodeId] = if (node.children.isEmpty()) setOf(nodeId) else collectCategoryLeafIds(node)
        }
        node.children.forEach(::updateTagMapWithCategory)
    }
    categories.forEach(::updateTagMapWithCategory)
    hotPositions.forEach { position ->
        val normalizedId = position.id.trim()
        val normalizedCollections =
            position.collectionIds.map { it.trim() }.filter { it.isNotEmpty() }.toCollection(linkedSetOf())
        // Hot entries are added only when the id and at least one trimmed collection id are
        // non-blank, so they never map an id to an empty set.
        if (normalizedId.isNotEmpty() && normalizedCollections.isNotEmpty()) {
            tagMap[normalizedId] = normalizedCollections
        }
    }
    hotPositionCategories.forEach { category ->
        val normalizedId = category.id.trim()
        val normalizedCollections =
            category.collectionIds.map { it.trim() }.filter { it.isNotEmpty() }.toCollection(linkedSetOf())
        if (normalizedId.isNotEmpty() && normalizedCollections.isNotEmpty()) {
            tagMap[normalizedId] = normalizedCollections
        }
    }
    return tagMap
}

/**
 * Recursive: a leaf returns its own id, or an empty set when that id is blank, and a parent
 * returns the union of its children's leaves in tree order.
 */
private fun collectCategoryLeafIds(node: PickerNode): Set<String> {
    if (node.children.isEmpty()) return setOf(node.id).filter { it.isNotBlank() }.toSet()
    val ids = linkedSetOf<String>()
    node.children.forEach { ids += collectCategoryLeafIds(it) }
    return ids
}

// Expands each category id into its mapped job position tags, falling back to the id itself.
private fun resolveCategoryJobPositionTags(
    categoryIds: Set<String>,
    jobPositionTagMap: Map<String, Set<String>>,
): Set<String> {
    val tags = linkedSetOf<String>()
    // Blank ids are skipped, so an input of only blank ids gives an empty set, which loadJobs then
    // sends as a null tag filter.
    categoryIds.forEach { id ->
        val normalizedId = id.trim()
        if (normalizedId.isNotEmpty()) {
            val relatedIds = jobPositionTagMap[normalizedId].orEmpty()
            if (relatedIds.isNotEmpty()) {
                tags += relatedIds
            } else {
                tags += normalizedId
            }
        }
    }
    return tags
}

/**
 * Flattens the whole dictionary tree into code→label entries for every node with a non-blank code;
 * a repeated code keeps the label of the last node visited.
 */
private fun List<DictionaryItemResponse>.toCategoryCodeLabelMap(language: AppLanguage): Map<String, String> {
    val result = linkedMapOf<String, String>()
    fun walk(item: DictionaryItemResponse) {
        val code = item.code.trim()
        if (code.isNotEmpty()) {
            val label =
                resolveCategoryText(item.text, language).takeIf { it.isNotBlank() }
                    ?: item.value.takeIf { it.isNotBlank() }
                    ?: code
            result[code] = label
        }
        item.children.forEach(::walk)
    }
    forEach(::walk)
    return result
}

/**
 * Resolution order is the current language's translation, then the plain content, then any
 * non-blank translation, then an empty string, which callers treat as missing.
 */
private fun resolveCategoryText(text: I18nText, language: AppLanguage): String {
    val key =
        when (language) {
            AppLanguage.CHINESE -> "zh_CN"
            AppLanguage.ENGLISH -> "en_US"
            AppLanguage.KHMER -> "km_KH"
        }
    text.translations[key]?.takeIf { it.isNotBlank() }?.let { return it }
    text.content.takeIf { it.isNotBlank() }?.let { return it }
    return text.translations.values.firstOrNull { it.isNotBlank() } ?: ""
}

private fun Color.toArgb(): Int {
    return android.graphics.Color.argb(
        (alpha * 255).toInt(),
        (red * 255).toInt(),
        (green * 255).toInt(),
        (blue * 255).toInt(),
    )
}
