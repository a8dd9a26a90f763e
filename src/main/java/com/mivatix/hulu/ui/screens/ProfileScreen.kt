/*
 * Draws the Profile tab as a scrolling column of cards: a header for the signed-in user, a row of
 * interaction counts, the employer entry and a menu. The counts are seeded from a shared memory
 * keyed by user id and reloaded from JobsApi while the tab is active. A successful load writes the
 * counts to both the screen state and that memory. Every row only calls back with what was tapped.
 * ProfileCard, ProfileMenuRow and ProfileMenuDivider are internal, so the settings screen can
 * build its rows the same way.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BusinessCenter
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.jobs.JdInteractionCounts
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.app.languageFlag
import com.mivatix.hulu.ui.navigation.ProfileRecordTab
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.brandOrange
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CancellationException

/**
 * The Profile tab: the signed-in user, the chatted/viewed/saved counts, the employer entry and the
 * menu rows. Every entry only reports its tap; the root opens the screens.
 */
@Composable
fun ProfileScreen(
    copy: AppCopy,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    isActive: Boolean,
    modifier: Modifier = Modifier,
    favorites: List<String>,
    currentUser: CurrentUserResponse?,
    telegramGroupLink: String?,
    onShowLanguageChange: () -> Unit,
    onOpenTelegramGroup: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfileEditor: () -> Unit,
    onOpenProfileRecords: (ProfileRecordTab) -> Unit,
    employerStrings: EmployerStrings,
    postedJobCount: Int,
    onOpenEmployerJobs: () -> Unit,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Null when nobody is signed in; then no counts are cached or loaded.
    val userId = currentUser?.id
    // The cached counts show at once, but only for the user they were loaded for.
    val counts = remember(userId) {
        // For example, with cachedUserId "u1" and userId "u2" this starts at null, so dashes show
        // until "u2" has its own load.
        mutableStateOf(ProfileScreenMemory.cachedInteractionCounts.takeIf { userId != null && ProfileScreenMemory.cachedUserId == userId })
    }

    // Logs the screen view only while the tab is active. It logs again on each activation and on
    // each language change while the tab is active.
    LaunchedEffect(language.code, isActive) {
        if (isActive) {
            AnalyticsTracker.logScreen(analytics, "profile_tab", language.code, AppConfig.current.environment.rawValue)
        }
    }

    // Refreshed each time the tab becomes active and whenever the saved jobs change. A failed load
    // keeps the counts already shown.
    LaunchedEffect(isActive, userId, favorites.toList()) {
        // The favorites.toList() key is a copy compared by content, so adding or removing a saved
        // job restarts this effect. While inactive or signed out, nothing is requested and the
        // current counts stay.
        if (!isActive || userId == null) return@LaunchedEffect
        try {
            val loaded = JobsApi.getInteractionCounts(context = context, language = language)
            // The screen state is set first. Then the memory pair is written together, so the
            // cached counts always belong to cachedUserId.
            counts.value = loaded
            ProfileScreenMemory.cachedUserId = userId
            ProfileScreenMemory.cachedInteractionCounts = loaded
        } catch (error: CancellationException) {
            // Rethrown so the catch-all below does not swallow cancellation when the keys change
            // or the tab leaves composition.
            throw error
        } catch (error: Throwable) {
            // Keep the counts already shown.
        }
    }

    // Only the active tab sets the system bar colours; while inactive, this screen leaves them as
    // they are.
    if (isActive) {
        ApplySystemBars(
            statusBarColor = colors.backgroundGrouped,
            darkStatusBarIcons = !colors.isDark,
            navigationBarColor = colors.backgroundPrimary,
            darkNavigationBarIcons = !colors.isDark,
        )
    }

    // Order matters here: the background comes before statusBarsPadding, so the grouped colour
    // fills behind the status bar. The scroll comes before the padding, so the 16dp inset scrolls
    // along with the cards.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundGrouped)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileHeader(copy = copy, currentUser = currentUser, onClick = onOpenProfileEditor)
        ProfileCountsCard(copy = copy, counts = counts.value, onOpenProfileRecords = onOpenProfileRecords)
        ProfileCard {
            // The trailing text appears only for a positive count: 3 shows "3", while 0 shows
            // nothing. A tap logs the analytics event before opening the jobs list.
            ProfileMenuRow(
                icon = Icons.Outlined.BusinessCenter,
                title = employerStrings.myRecruitmentTitle,
                trailing = postedJobCount.takeIf { it > 0 }?.toString(),
                onClick = {
                    AnalyticsTracker.logEmployerPostEntryClick(analytics, "profile_card")
                    onOpenEmployerJobs()
                },
            )
        }
        ProfileCard {
            ProfileMenuRow(
                icon = Icons.Outlined.Language,
                title = copy.profileLanguage,
                trailing = "${languageFlag(language)} ${language.displayName}",
                onClick = onShowLanguageChange,
            )
            // The Telegram row and the divider above it appear only for a non-blank link, so
            // dividers only ever sit between two rows.
            if (!telegramGroupLink.isNullOrBlank()) {
                ProfileMenuDivider()
                ProfileMenuRow(icon = Icons.Outlined.Groups, title = copy.profileTelegramGroup, onClick = onOpenTelegramGroup)
            }
            ProfileMenuDivider()
            ProfileMenuRow(icon = Icons.Outlined.Feedback, title = copy.profileFeedback, onClick = onOpenFeedback)
            ProfileMenuDivider()
            ProfileMenuRow(icon = Icons.Outlined.Settings, title = copy.settingsTitle, onClick = onOpenSettings)
        }
    }
}

/**
 * The tappable user header: avatar, name and phone, with a chevron that leads to the profile
 * editor. A null user still draws, with an empty name and the phone placeholder.
 */
@Composable
private fun ProfileHeader(
    copy: AppCopy,
    currentUser: CurrentUserResponse?,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 64dp circle holds either the loaded avatar, cropped to fill it, or a person icon on
        // a faint brand tint when the URL is null or blank.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(brandOrange.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            val avatarUrl = currentUser?.avatarUrl
            if (avatarUrl.isNullOrBlank()) {
                Icon(
                    imageVector = Icons.Outlined.Person,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = brandOrange,
                )
            } else {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A blank nickname counts as missing: nickname " " with username "abc" shows "abc". If
            // the user or both names are null, the text is empty.
            Text(
                text = currentUser?.nickname?.takeIf { it.isNotBlank() } ?: currentUser?.username.orEmpty(),
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.size(4.dp))
            // A null or blank phone shows the placeholder copy.
            Text(
                text = currentUser?.phone?.takeIf { it.isNotBlank() } ?: copy.profilePhonePlaceholder,
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.textQuaternary,
        )
    }
}

/**
 * Chatted, viewed and saved counts; each opens its records tab. A dash stands in until the counts
 * are loaded.
 */
@Composable
private fun ProfileCountsCard(
    copy: AppCopy,
    counts: JdInteractionCounts?,
    onOpenProfileRecords: (ProfileRecordTab) -> Unit,
) {
    ProfileCard {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            // Each triple pairs a records tab with its label and count; a null counts object makes
            // every count null.
            listOf(
                Triple(ProfileRecordTab.CHATTED, copy.profileChatted, counts?.contactedCount),
                Triple(ProfileRecordTab.VIEWED, copy.profileViewed, counts?.viewedCount),
                Triple(ProfileRecordTab.SAVED, copy.profileSaved, counts?.favoritedCount),
            ).forEach { (tab, label, count) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onOpenProfileRecords(tab) }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = count?.toString() ?: "-",
                        color = AppTheme.colors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(text = label, color = AppTheme.colors.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * A full-width rounded surface card. It clips before painting, so both the background and the row
 * ripples stay inside the 16dp corners.
 */
@Composable
internal fun ProfileCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AppTheme.colors.surface),
    ) {
        content()
    }
}

/**
 * A tappable menu row with a leading brand-coloured icon, a title, optional trailing text and a
 * chevron.
 */
@Composable
internal fun ProfileMenuRow(
    icon: ImageVector,
    title: String,
    trailing: String? = null,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = brandOrange)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the title take the spare width, which pushes the trailing text and the
        // chevron to the end.
        Text(text = title, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 15.sp)
        // A null trailing drops both the text and its 4dp spacer.
        if (trailing != null) {
            Text(text = trailing, color = colors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.width(4.dp))
        }
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.textQuaternary,
        )
    }
}

@Composable
internal fun ProfileMenuDivider() {
    // The 48dp start inset equals the row's 16dp padding plus the 20dp icon plus the 12dp spacer,
    // so the line starts under the title rather than the icon.
    HorizontalDivider(modifier = Modifier.padding(start = 48.dp), thickness = 0.5.dp, color = AppTheme.colors.divider)
}
