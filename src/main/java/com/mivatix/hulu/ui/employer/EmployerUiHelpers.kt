/*
 * Resolves shared employer-screen colors, using theme colors in dark mode and fixed light values
 * otherwise. The four @Composable functions read AppTheme.colors, so they only work during
 * composition. The two MivatixColors extensions take their palette from the receiver and can run
 * outside composition.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.MivatixColors
import com.mivatix.hulu.ui.theme.textMuted

@Composable
fun employerPmBorderColor(): Color {
    val c = AppTheme.colors
    return if (c.isDark) c.border else EmployerPmColors.line
}

@Composable
fun employerPmBottomBarScrim(): Color {
    val c = AppTheme.colors
    return if (c.isDark) {
        // Both branches use 96% alpha, so content behind the bar still shows faintly.
        c.surface.copy(alpha = 0.96f)
    } else {
        Color.White.copy(alpha = 0.96f)
    }
}

@Composable
fun employerPmMutedSurface(): Color {
    val c = AppTheme.colors
    return if (c.isDark) c.surfaceSecondary else Color(0xFFF5F5F5)
}

@Composable
fun employerPmExamplePanelBg(): Color {
    val c = AppTheme.colors
    return if (c.isDark) c.surfaceSecondary else Color(0xFFECEEF1)
}

fun MivatixColors.employerPmFieldPlaceholder(): Color =
    if (isDark) textTertiary else Color(0xFF999999)

fun MivatixColors.employerPmSecondaryLabel(): Color =
    if (isDark) textSecondary else textMuted
