package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.components.CollapsibleTopBar
import com.mivatix.hulu.ui.components.PageEmptyState
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.MivatixColors
import com.mivatix.hulu.ui.theme.brandOrange
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The top bar's height ranges between these two values, so a full collapse removes 38dp of height.
 */
private val JobsTopBarExpandedHeight = 88.dp
private val JobsTopBarCollapsedHeight = 50.dp

// Empty state of the jobs list with a retry button that reloads the list in the given scope.
@Composable
private fun LazyItemScope.jobsScreenEmptyItem(
    copy: AppCopy,
    scope: CoroutineScope,
    listState: LazyListState,
    jobsState: MutableState<*>,
    pageState: MutableState<*>,
    hasMoreState: MutableState<*>,
    loadingState: MutableState<*>,
    errorState: MutableState<*>,
    context: Context,
    language: AppLanguage,
    savedIds: Set<String>,
    hiddenIds: Set<String>,
    filtersState: MutableState<*>,
    filters: Map<String, String>,
    query: String,
    analytics: FirebaseAnalytics,
    fallbackCopy: CoreFallbackCopy,
    totalState: MutableState<*>
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PageEmptyState(message = copy.noDataText)
        // The minimum width keeps the button a usable tap target when the translated retry label
        // is short.
        Button(
            onClick = {
                scope.launch {
                    // The retry writes its results through the passed MutableState holders. The
                    // ids, filters and query it uses are the values this item received when it was
                    // last composed.
                    jobsScreenRetryTask(
                        listState = listState,
                        context = context,
                        language = language,
                        savedIds = savedIds,
                        hiddenIds = hiddenIds,
                        query = query,
                        analytics = analytics,
                        fallbackCopy = fallbackCopy,
                        jobsState = jobsState,
                        pageState = pageState,
                        hasMoreState = hasMoreState,
                        loadingState = loadingState,
                        errorState = errorState,
                        filtersState = filtersState,
                        filters = filters,
                        totalState = totalState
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
 * Rows are keyed by the job id rather than their position, so a row keeps its state when jobs are
 * inserted, removed or reordered. Ids must be unique within the list, since a lazy list rejects
 * duplicate keys.
 */
private fun jobListKey(index: Int, item: JobPosting): Any = item.id

/**
 * Placeholder row shown inside the list while picker data is still loading.
 */
@Composable
private fun LazyItemScope.pickerLoadingItem(copy: AppCopy, colors: MivatixColors) {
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

@Composable
private fun JobsTopBar(
    copy: AppCopy,
    collapseFraction: Float,
    onOpenSearch: () -> Unit
) {
    val colors = AppTheme.colors
    // The bar owns the collapse animation. The brand content is driven by the progress value the
    // bar passes in, not by collapseFraction directly.
    CollapsibleTopBar(
        collapseFraction = collapseFraction,
        expandedHeight = JobsTopBarExpandedHeight,
        collapsedHeight = JobsTopBarCollapsedHeight,
        dividerColor = brandOrange,
        horizontalPadding = 16.dp,
        titleRowHeight = 8.dp,
        expandedContent = { progress ->
            JobsTopBarBrand(copy = copy, collapseFraction = progress)
        },
        trailingAction = {
            JobsTopBarSearchAction(onOpenSearch = onOpenSearch)
        }
    )
}
