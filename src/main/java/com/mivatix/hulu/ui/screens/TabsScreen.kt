/*
 * Hosts the four root tabs (jobs, AI bot, messages, profile) inside a Scaffold whose bottom bar is
 * a custom four-item tab bar. TabsScreen holds no selection state of its own: it forwards the
 * caller's state and callbacks to each tab screen. The bar reports taps through onSelectTab, and
 * only when the caller feeds the new route back as selectedTabRoute do the highlight and the
 * visible tab change. Every tab screen stays composed at the same time, so each keeps its own
 * state across switches, and which one shows is decided only by alpha and zIndex.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.mivatix.hulu.R
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.HotJobPositionCategoryConfigItem
import com.mivatix.hulu.core.jobs.HotJobPositionItem
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.employerStrings
import com.mivatix.hulu.ui.app.PickerNode
import com.mivatix.hulu.ui.employer.MessagesTabScreen
import com.mivatix.hulu.ui.navigation.ProfileRecordTab
import com.mivatix.hulu.ui.navigation.RootTab
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Root tab container; every parameter is passed straight through to the bar or to one of the four
 * tab screens, and selectedTabRoute is compared against each RootTab route to pick the visible
 * tab.
 */
@Composable
fun TabsScreen(
    copy: AppCopy,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    selectedTabRoute: String,
    onSelectTab: (String) -> Unit,
    pendingAiPrompt: String?,
    onConsumePendingAiPrompt: () -> Unit,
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
    currentUser: CurrentUserResponse?,
    telegramGroupLink: String?,
    onTabsShown: () -> Unit,
    onShowLanguage: () -> Unit,
    onOpenCityPicker: () -> Unit,
    onOpenJobTypePicker: () -> Unit,
    onApplyJobTypeSelection: (Set<String>) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenCategory: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
    onToggleSave: (String) -> Unit,
    onOpenTelegramGroup: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfileEditor: () -> Unit,
    onOpenProfileRecords: (ProfileRecordTab) -> Unit,
    postedJobsBadgeCount: Int,
    onOpenEmployerJobs: () -> Unit,
) {
    val colors = AppTheme.colors
    // Built once here from language and shared by the messages tab (as es) and the profile tab, so
    // both show the same employer wording.
    val employerStrings = employerStrings(language)

    // Keyed on Unit, so onTabsShown runs once when TabsScreen enters composition. It does not run
    // again on recomposition or on a tab switch, only if TabsScreen leaves composition and comes
    // back.
    LaunchedEffect(Unit) {
        onTabsShown()
    }

    // The Scaffold measures the bottom bar and reports its height through innerPadding, which each
    // tab uses below to keep its content clear of the bar.
    Scaffold(
        bottomBar = {
            CustomTabBar(selectedTabRoute = selectedTabRoute, copy = copy, onSelectTab = onSelectTab)
        },
        containerColor = colors.backgroundPrimary,
    ) { innerPadding ->
        val layoutDirection = LocalLayoutDirection.current
        // All tabs stay composed; the selected one is shown on top, the others are hidden via alpha.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The top padding is forced to 0 so the tab content runs up to the top edge, while
            // start, end and bottom follow innerPadding. isActive carries the same route
            // comparison as alpha and zIndex, so the screen itself can tell whether it is the
            // visible tab.
            JobsScreen(
                copy = copy,
                language = language,
                analytics = analytics,
                isActive = selectedTabRoute == RootTab.JOBS.route,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = innerPadding.calculateStartPadding(layoutDirection),
                        top = 0.dp,
                        end = innerPadding.calculateEndPadding(layoutDirection),
                        bottom = innerPadding.calculateBottomPadding(),
                    )
                    .alpha(if (selectedTabRoute == RootTab.JOBS.route) 1f else 0f)
                    .zIndex(if (selectedTabRoute == RootTab.JOBS.route) 1f else 0f),
                selectedCityIds = selectedCityIds,
                selectedJobTypeIds = selectedJobTypeIds,
                isJobTypeLoading = isJobTypeLoading,
                jobPositionDictionary = jobPositionDictionary,
                jobTypeTree = jobTypeTree,
                hotJobPositions = hotJobPositions,
                hotJobCategoryConfigs = hotJobCategoryConfigs,
                selectedCities = selectedCities,
                selectedJobTypes = selectedJobTypes,
                favorites = favorites,
                onShowLanguageChange = onShowLanguage,
                onOpenCityPicker = onOpenCityPicker,
                onOpenJobTypePicker = onOpenJobTypePicker,
                onApplyJobTypeSelection = onApplyJobTypeSelection,
                onOpenSearch = onOpenSearch,
                onOpenCategory = onOpenCategory,
                onOpenDetail = onOpenDetail,
                onToggleSave = onToggleSave,
            )
            // Receives pendingAiPrompt together with onConsumePendingAiPrompt, so a prompt handed
            // in by the caller can be cleared once the bot screen has taken it.
            AiBotScreen(
                copy = copy,
                language = language,
                analytics = analytics,
                isActive = selectedTabRoute == RootTab.AI.route,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = innerPadding.calculateStartPadding(layoutDirection),
                        top = 0.dp,
                        end = innerPadding.calculateEndPadding(layoutDirection),
                        bottom = innerPadding.calculateBottomPadding(),
                    )
                    .alpha(if (selectedTabRoute == RootTab.AI.route) 1f else 0f)
                    .zIndex(if (selectedTabRoute == RootTab.AI.route) 1f else 0f),
                pendingPrompt = pendingAiPrompt,
                onConsumePrompt = onConsumePendingAiPrompt,
                onOpenDetail = onOpenDetail,
            )
            // Gets the same padding, alpha and zIndex rule as the other tabs, keyed on the
            // messages route, and shares onOpenEmployerJobs with the profile tab.
            MessagesTabScreen(
                copy = copy,
                es = employerStrings,
                language = language,
                analytics = analytics,
                isActive = selectedTabRoute == RootTab.MESSAGES.route,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = innerPadding.calculateStartPadding(layoutDirection),
                        top = 0.dp,
                        end = innerPadding.calculateEndPadding(layoutDirection),
                        bottom = innerPadding.calculateBottomPadding(),
                    )
                    .alpha(if (selectedTabRoute == RootTab.MESSAGES.route) 1f else 0f)
                    .zIndex(if (selectedTabRoute == RootTab.MESSAGES.route) 1f else 0f),
                onOpenEmployerJobs = onOpenEmployerJobs,
            )
            // Receives postedJobsBadgeCount as postedJobCount along with the user and favorites
            // data; it is the only tab given currentUser and telegramGroupLink.
            ProfileScreen(
                copy = copy,
                language = language,
                analytics = analytics,
                isActive = selectedTabRoute == RootTab.PROFILE.route,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = innerPadding.calculateStartPadding(layoutDirection),
                        top = 0.dp,
                        end = innerPadding.calculateEndPadding(layoutDirection),
                        bottom = innerPadding.calculateBottomPadding(),
                    )
                    .alpha(if (selectedTabRoute == RootTab.PROFILE.route) 1f else 0f)
                    .zIndex(if (selectedTabRoute == RootTab.PROFILE.route) 1f else 0f),
                favorites = favorites,
                currentUser = currentUser,
                telegramGroupLink = telegramGroupLink,
                onShowLanguageChange = onShowLanguage,
                onOpenTelegramGroup = onOpenTelegramGroup,
                onOpenFeedback = onOpenFeedback,
                onOpenSettings = onOpenSettings,
                onOpenProfileEditor = onOpenProfileEditor,
                onOpenProfileRecords = onOpenProfileRecords,
                employerStrings = employerStrings,
                postedJobCount = postedJobsBadgeCount,
                onOpenEmployerJobs = onOpenEmployerJobs,
            )
        }
    }
}

/**
 * Bottom bar: a thin divider over a row of four equal-width items. An item counts as selected only
 * when its route equals selectedTabRoute exactly.
 */
@Composable
private fun CustomTabBar(
    selectedTabRoute: String,
    copy: AppCopy,
    onSelectTab: (String) -> Unit,
) {
    val colors = AppTheme.colors

    // The Column paints the tab bar background across the full width, including the area under the
    // navigation bar inset that the inner box pads away.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.tabBarBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colors.divider,
        )
        // navigationBarsPadding lifts the items above the system navigation bar, and maxWidth is
        // read inside that padding. On a device with no bottom inset the bar simply hugs the
        // screen edge.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
        ) {
            val barWidth = maxWidth
            // Splits the width evenly over the four items, for example 360dp gives 90dp each.
            // Because the four widths add up to the full row, SpaceEvenly has no spare space left
            // to spread. Adding or removing a tab without changing this divisor would overflow or
            // leave gaps.
            val itemWidth = barWidth / 4f
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // List order sets the left-to-right order of the items. Each route comes from
                // RootTab, so it matches the comparisons TabsScreen uses to choose the visible
                // screen.
                listOf(
                    TabBarItemData(RootTab.JOBS.route, copy.jobsTab, ImageVector.vectorResource(id = R.drawable.ic_briefcase_business)),
                    TabBarItemData(RootTab.AI.route, copy.aiTab, ImageVector.vectorResource(id = R.drawable.ic_bot)),
                    TabBarItemData(RootTab.MESSAGES.route, copy.messagesTab, ImageVector.vectorResource(id = R.drawable.ic_bell)),
                    TabBarItemData(RootTab.PROFILE.route, copy.profileTab, ImageVector.vectorResource(id = R.drawable.ic_user)),
                ).forEach { item ->
                    CustomTabBarItem(
                        modifier = Modifier.width(itemWidth),
                        label = item.label,
                        icon = item.icon,
                        selected = selectedTabRoute == item.route,
                        onClick = { onSelectTab(item.route) },
                    )
                }
            }
        }
    }
}

/**
 * One tab button, an icon over a label, both tinted with the same color so they always change
 * together on selection.
 */
@Composable
private fun CustomTabBarItem(
    modifier: Modifier,
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // The selected item always uses brandOrange. An unselected item uses the theme's tertiary text
    // color in dark mode, and a fixed gray in light mode that does not come from the theme.
    val contentColor: Color = if (selected) {
        brandOrange
    } else {
        if (colors.isDark) colors.textTertiary else Color(0xFFA8B0BD)
    }
    // Remembered so the same interaction source survives recomposition; paired with indication =
    // null below, a tap shows no ripple or press highlight.
    val interactionSource = remember { MutableInteractionSource() }

    // The clickable covers the whole item column, label included, at the width passed in from the
    // bar. The small vertical padding sits inside the touch area.
    Column(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 0.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 24dp slot keeps every icon on the same baseline, whatever the vector's own
        // proportions.
        Box(
            modifier = Modifier.height(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label doubles as the content description, so accessibility services announce the
            // same text that is shown.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(24.dp),
                tint = contentColor,
            )
        }
        // Line height is pinned at 14sp for a 12sp label, and the weight goes to Medium only when
        // the item is selected.
        Text(
            text = label,
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 14.sp,
        )
    }
}
