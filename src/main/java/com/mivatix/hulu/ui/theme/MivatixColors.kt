/*
 * Holds one full set of semantic UI colors plus the isDark flag that the Color.kt helpers branch
 * on; @Immutable lets Compose skip recomposition when an equal instance is passed.
 */
package com.mivatix.hulu.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class MivatixColors(
    val isDark: Boolean,
    val backgroundPrimary: Color,
    val backgroundGrouped: Color,
    val surface: Color,
    val surfaceSecondary: Color,
    val surfaceMuted: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textQuaternary: Color,
    val border: Color,
    val divider: Color,
    val warmSurface: Color,
    val warmSurfaceStrong: Color,
    val warmGradientStart: Color,
    val tabBarBackground: Color
)
