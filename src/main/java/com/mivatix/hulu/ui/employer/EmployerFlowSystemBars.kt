/*
 * Derives status and navigation bar colors and icon tones from the current theme and hands them to
 * ApplySystemBars. One variant serves the employer flow screens, the other the success screen. In
 * both, bar icons are dark only when the theme is light.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars

/** System bars for the employer flow screens. */
@Composable
fun EmployerFlowSystemBars() {
    val colors = AppTheme.colors
    ApplySystemBars(
        statusBarColor = if (colors.isDark) colors.backgroundGrouped else Color.White,
        darkStatusBarIcons = !colors.isDark,
        navigationBarColor = colors.backgroundPrimary,
        darkNavigationBarIcons = !colors.isDark,
    )
}

/** System bars for the success screen: transparent status bar over the content. */
@Composable
fun EmployerSuccessScreenSystemBars() {
    val colors = AppTheme.colors
    // In light theme the navigation bar takes a fixed color literal rather than a theme color; in
    // dark theme it matches backgroundGrouped.
    val navigationSurface = if (colors.isDark) colors.backgroundGrouped else Color(0xFFF6F7F9)
    ApplySystemBars(
        statusBarColor = Color.Transparent,
        darkStatusBarIcons = !colors.isDark,
        navigationBarColor = navigationSurface,
        darkNavigationBarIcons = !colors.isDark,
    )
}
