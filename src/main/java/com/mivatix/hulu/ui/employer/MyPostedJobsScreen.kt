/*
 * Shows an employer's posted jobs with status filter chips, a paged list and a floating button for
 * posting a new job. The screen fetches nothing itself: the caller owns the job list and both
 * loading flags, and hears about chip changes through onStatusChange and about reaching the list's
 * end through onLoadMore. Only the selected chip is held here, and chip taps go through
 * applyFilter, which updates that selection and reports the matching status string from
 * filterToStatus. A snapshotFlow over the list layout raises onLoadMore once each time the user
 * nears the end while nothing is loading.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.AppLocalizations
import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.components.PageEmptyState
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.theme.AppTheme
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

@Composable
fun MyPostedJobsScreen(
    es: EmployerStrings,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    jobs: List<EmployerPostedJob>,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    onBack: () -> Unit,
    onStatusChange: (String?) -> Unit,
    onLoadMore: () -> Unit,
    onPostNew: () -> Unit,
    onCompanyInfo: () -> Unit,
    onEditJob: (EmployerPostedJob) -> Unit,
    onTakeOffline: (EmployerPostedJob) -> Unit,
    onDeleteJob: (EmployerPostedJob) -> Unit,
) {
    EmployerFlowSystemBars()
    val colors = AppTheme.colors
    // Rebuilt only when language changes, so recompositions reuse the same localized copy.
    val copy = remember(language) { AppLocalizations.of(language) }
    var selected by remember { mutableStateOf(JobFilterChip.All) }
    val listState = rememberLazyListState()
    // The effect below restarts only on listState or jobs.size, so these holders let its
    // long-lived flow read the current loading flags and size instead of the values captured when
    // it started.
    val latestIsLoading by rememberUpdatedState(isLoading)
    val latestIsLoadingMore by rememberUpdatedState(isLoadingMore)
    val latestJobsSize by rememberUpdatedState(jobs.size)

    // Logs the screen view on first show and again whenever the language code changes.
    LaunchedEffect(language.code) {
        AnalyticsTracker.logScreen(
            analytics = analytics,
            screenName = "employer_job_list",
            language = language.code,
            environment = AppConfig.current.environment.rawValue,
        )
    }

    // Keying on jobs.size restarts the flow after a page is appended, which resets
    // distinctUntilChanged so a list still sitting near the end can request the next page.
    LaunchedEffect(listState, jobs.size) {
        snapshotFlow {
            // 接近列表底部时加载下一页
            val layoutInfo = listState.layoutInfo
            val total = layoutInfo.totalItemsCount
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // True when the last visible index is within two of the end, e.g. 10 items with index
            // 8 visible gives 8 >= 8; an empty layout reports total 0 and never counts as near the
            // end.
            total > 0 && lastVisible >= total - 2
        }
            .map { nearEnd -> nearEnd && latestJobsSize > 0 && !latestIsLoading && !latestIsLoadingMore }
            .distinctUntilChanged()
            .filter { it }
            .collect { onLoadMore() }
    }

    // The dark theme uses the grouped background; the light theme uses the employer palette's own
    // background.
    val screenBg = if (colors.isDark) colors.backgroundGrouped else EmployerPmColors.bg

    Scaffold(
        topBar = {
            AppBackTopBar(
                title = es.myRecruitmentTitle,
                onBack = onBack,
                backgroundColor = colors.backgroundPrimary,
                trailingText = es.companyManage,
                onTrailingClick = onCompanyInfo,
                showBottomDivider = true,
            )
        },
        containerColor = screenBg,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
            ) {
                // 状态 Tab
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Each chip passes its own value as the target and the current selection as
                    // current, and the setter lambda writes back into the remembered state.
                    EmployerPmFilterChip(es.filterAll, selected == JobFilterChip.All, onClick = {
                        applyFilter(onStatusChange, JobFilterChip.All, selected) { selected = it }
                    })
                    EmployerPmFilterChip(es.filterRecruiting, selected == JobFilterChip.Recruiting, onClick = {
                        applyFilter(onStatusChange, JobFilterChip.Recruiting, selected) { selected = it }
                    })
                    EmployerPmFilterChip(es.filterReviewing, selected == JobFilterChip.Reviewing, onClick = {
                        applyFilter(onStatusChange, JobFilterChip.Reviewing, selected) { selected = it }
                    })
                    EmployerPmFilterChip(es.filterClosed, selected == JobFilterChip.Closed, onClick = {
                        applyFilter(onStatusChange, JobFilterChip.Closed, selected) { selected = it }
                    })
                }

                when {
                    // Loading takes precedence over existing jobs, so a full reload replaces the
                    // whole list with the page spinner.
                    isLoading ->
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            PageLoading(message = copy.pickerLoading)
                        }
                    // Reached only when not loading, so an empty list during a fetch shows the
                    // spinner rather than the empty message.
                    jobs.isEmpty() ->
                        Box(
                            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) { PageEmptyState(message = copy.noDataText) }
                    else ->
                        LazyColumn(
                            modifier = Modifier.weight(1f).padding(horizontal = 14.dp).padding(bottom = 88.dp),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keys by job id so cards keep their state across reloads; duplicate
                            // ids in jobs would make LazyColumn throw.
                            items(jobs, key = { it.id }) { job ->
                                PostedJobCard(
                                    es = es,
                                    job = job,
                                    onEdit = { onEditJob(job) },
                                    onTakeOffline = { onTakeOffline(job) },
                                    onDelete = { onDeleteJob(job) },
                                )
                            }
                            // The footer item adds to totalItemsCount, so while it shows, the
                            // near-end check above measures against the footer too.
                            if (isLoadingMore) {
                                item(key = "loading_more") {
                                    Box(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = copy.pickerLoading,
                                            color = colors.textTertiary,
                                            fontSize = 13.sp,
                                        )
                                    }
                                }
                            }
                        }
                }
            }

            // Gradient FAB
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 16.dp)
                    .navigationBarsPadding(),
            ) {
                // A 999dp corner radius exceeds half the 48dp height, which turns the row into a
                // pill.
                Row(
                    modifier = Modifier
                        .height(48.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Brush.linearGradient(listOf(EmployerPmColors.primary, EmployerPmColors.primarySoft)))
                        .clickable(onClick = onPostNew)
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("+", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(es.fabNewJob, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Maps a chip to the status string sent to the caller; All yields null, meaning no status filter.
 */
private fun filterToStatus(chip: JobFilterChip): String? = when (chip) {
    JobFilterChip.All -> null
    JobFilterChip.Recruiting -> "published"
    JobFilterChip.Reviewing -> "reviewing"
    JobFilterChip.Closed -> "closed"
}

/**
 * Called from every chip's click handler; the local selection changes before the caller is told,
 * so the highlighted chip updates even if the reload is slow.
 */
private fun applyFilter(
    onStatusChange: (String?) -> Unit,
    target: JobFilterChip,
    current: JobFilterChip,
    select: (JobFilterChip) -> Unit,
) {
    // Tapping the already selected chip does nothing, so no duplicate status change or reload is
    // triggered.
    if (target == current) return
    select(target)
    onStatusChange(filterToStatus(target))
}
