/*
 * Draws the settings page in a Scaffold with a back bar and a scrolling column of cards. The cards
 * reuse the Profile screen's ProfileCard, ProfileMenuRow and ProfileMenuDivider. The theme mode is
 * a three-way segmented control that compares each option with the themeMode passed in, so the
 * selection changes only when the caller passes a new mode. The version text is read once from the
 * package manager. Links, theme changes, logout and back are reported through callbacks.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.config.RemoteConfigLink
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.ThemeMode
import com.mivatix.hulu.ui.theme.brandOrange

/**
 * Settings: the web pages of the app config, the theme mode, the current version and log out. Each
 * choice only reports back; the root applies it.
 */
@Composable
fun SettingsScreen(
    copy: AppCopy,
    themeMode: ThemeMode,
    links: List<RemoteConfigLink>,
    onThemeModeChange: (ThemeMode) -> Unit,
    onOpenLink: (RemoteConfigLink) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Remembered once per composition. runCatching turns a failed package lookup into null, and
    // orEmpty turns null into "", so the version cell is blank then rather than failing.
    val versionName = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }

    ApplySystemBars(colors.backgroundPrimary, !colors.isDark, colors.backgroundGrouped, !colors.isDark)
    Scaffold(
        topBar = { AppBackTopBar(title = copy.settingsTitle, onBack = onBack, backgroundColor = colors.backgroundPrimary) },
        containerColor = colors.backgroundGrouped,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With no links, the section title and its card are both left out.
            if (links.isNotEmpty()) {
                SettingsSectionTitle(copy.settingsLinksSection)
                ProfileCard {
                    // A divider goes before every row but the first, so three links get two
                    // dividers.
                    links.forEachIndexed { index, link ->
                        if (index > 0) ProfileMenuDivider()
                        ProfileMenuRow(icon = Icons.Outlined.Link, title = link.title, onClick = { onOpenLink(link) })
                    }
                }
            }

            SettingsSectionTitle(copy.settingsAppearanceSection)
            ProfileCard {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(text = copy.settingsThemeMode, color = colors.textPrimary, fontSize = 15.sp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.surfaceSecondary)
                            .padding(3.dp),
                    ) {
                        listOf(
                            ThemeMode.SYSTEM to copy.settingsThemeSystem,
                            ThemeMode.LIGHT to copy.settingsThemeLight,
                            ThemeMode.DARK to copy.settingsThemeDark,
                        ).forEach { (mode, label) ->
                            val selected = mode == themeMode
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) brandOrange else Color.Transparent)
                                    .selectable(selected = selected, role = Role.RadioButton, onClick = { onThemeModeChange(mode) })
                                    .padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = label,
                                    color = if (selected) Color.White else colors.textSecondary,
                                    fontSize = 14.sp,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }

            // The version row is plain text in a card of its own, with no section title and no tap
            // action.
            ProfileCard {
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Text(text = copy.settingsCurrentVersion, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 15.sp)
                    Text(text = versionName, color = colors.textSecondary, fontSize = 14.sp)
                }
            }

            SettingsSectionTitle(copy.settingsAccountSection)
            ProfileCard {
                // Logging out is only reported; this screen does not change the account itself.
                ProfileMenuRow(icon = Icons.AutoMirrored.Outlined.Logout, title = copy.settingsLogoutAccount, onClick = onLogout)
            }
        }
    }
}

/**
 * A small grey label above a card. The 4dp start padding indents it slightly past the card's edge,
 * and the 8dp top padding adds to the column's spacing.
 */
@Composable
private fun SettingsSectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        color = AppTheme.colors.textTertiary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}
