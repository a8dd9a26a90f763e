package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.theme.MivatixColors
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope

// Pull-to-refresh body: category strip, filter bar, loading or empty state, job rows and paging footer.
@Composable
private fun PullToRefreshContent(
    listState: LazyListState,
    isPulling: MutableState<Boolean>,
    jobs: List<JobPosting>,
    isLoadingMore: MutableState<Boolean>,
    isEndReached: Boolean,
    jobCategories: List<UiJobCategory>,
    onJobCategorySelected: (String) -> Unit,
    onOpenAddressFilter: () -> Unit,
    onOpenCategoryFilter: () -> Unit,
    onClearAddressFilter: () -> Unit,
    selectedAddressCodes: List<String>,
    selectedCategoryCodes: List<String>,
    scope: CoroutineScope,
    isJobLoading: MutableState<Boolean>,
    isJobStartPageLoading: MutableState<Boolean>,
    isJobNextPageLoading: MutableState<Boolean>,
    showJobPageError: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
    jobDetailTitles: Set<String>,
    jobDetailCompanies: Set<String>,
    jobDetailNavigating: MutableState<Boolean>,
    jobDetailCacheById: Map<String, MasterJobDetailRepository.DetailSnapshot>,
    jobDetailCacheVersion: String,
    core: CoreFallbackCopy,
    sortEntriesList: List<String>,
    onSortEntrySelected: (String) -> Unit,
    onTriggerLoadMore: (JobPosting) -> Unit,
    analytics: FirebaseAnalytics,
    colors: MivatixColors,
    copy: AppCopy,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp),
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {

            // The category strip and filter bar are always emitted, even with no jobs, so filters
            // stay reachable while the list is loading or empty.
            item {
                CategoryStrip(
                    jobCategories,
                    { category ->
                        AnalyticsTracker.logJobPromotionClick(analytics, category.label)
                        // The click is logged with the category label, but the selection callback
                        // receives the category id.
                        onJobCategorySelected(category.id)
                    },
                )
            }
            item {
                FilterBar(
                    copy,
                    selectedAddressCodes,
                    selectedCategoryCodes,
                    {
                        // Codes are joined with commas, e.g. ["11","26"] gives "11,26"; an empty
                        // selection joins to "" and is logged as "all". Logging happens before the
                        // filter opens.
                        val addr =
                            selectedAddressCodes.joinToString(",").ifBlank { "all" }
                        AnalyticsTracker.logJobFilterAddress(analytics, addr)
                        onOpenAddressFilter()
                    },
                    {
                        val cat =
                            selectedCategoryCodes.joinToString(",").ifBlank { "all" }
                        AnalyticsTracker.logJobFilterCategory(analytics, cat)
                        onOpenCategoryFilter()
                    },
                    onClearAddressFilter,
                )
            }
            // This condition and the one below are exact complements, so an empty list shows
            // either the loading box or the empty state, never both.
            if (!isPulling.value || isLoadingMore.value || isEndReached) {
                if (jobs.isEmpty()) {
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
            // The empty state appears only while pulling, with no load-more running and the end
            // not reached.
            if (isPulling.value && !isLoadingMore.value && !isEndReached) {
                if (jobs.isEmpty()) {
                    item {
                        emptyStateItem(
                            copy,
                            scope,
                            listState,
                            isLoadingMore,
                            isJobLoading,
                            isJobStartPageLoading,
                            isJobNextPageLoading,
                            showJobPageError,
                            context,
                            language,
                            jobDetailTitles,
                            jobDetailCompanies,
                            jobDetailNavigating,
                            jobDetailCacheById,
                            jobDetailCacheVersion,
                            analytics,
                            core,
                            isPulling,
                        )
                    }
                }
            }
            // Compose requires item keys to be unique within the list, so jobKey must give a
            // distinct value for every row.
            itemsIndexed(
                jobs,
                key = { index, job ->
                    jobKey(index, job)
                },
            ) { index, job ->
                JobPostingItem(
                    index,
                    job,
                    jobs,
                    copy,
                    language,
                    sortEntriesList,
                    onSortEntrySelected,
                    analytics,
                    onTriggerLoadMore,
                )
            }
            // The footer follows the rows only while the next page is loading. It is driven by
            // isJobNextPageLoading, not isLoadingMore.
            if (isJobNextPageLoading.value) {
                item {
                    footerItem(copy, colors)
                }
            }

    }
}
