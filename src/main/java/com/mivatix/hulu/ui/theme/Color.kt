/*
 * Defines fixed brand colors, a light and a dark MivatixColors palette, and helpers that pick a
 * color or gradient brush from a palette's isDark flag. LocalMivatixColors defaults to the light
 * palette, mivatixColors selects the palette to provide through it, and AppTheme.colors reads it
 * back.
 */
package com.mivatix.hulu.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// 品牌色与基础色
val brandOrange = Color(0xFFFF6A00)
val brandOrangeDark = Color(0xFFFF5918)
val brandOrangeSoft = Color(0xFFFED9CB)
val brandGold = Color(0xFFFFC14D)
val surfaceLight = Color(0xFFFFFBF7)
val surfaceMuted = Color(0xFFF7F0EA)
val textStrong = Color(0xFF111111)
val textMuted = Color(0xFF666666)
val successGreen = Color(0xFF2E7D32)
val borderLight = Color(0xFFE9DFD5)

/**
 * A static local recomposes the whole providing subtree when its value changes instead of tracking
 * each reader; readers with no provider above them get the light palette.
 */
val LocalMivatixColors = staticCompositionLocalOf { LightMivatixColors }

private val LightMivatixColors = MivatixColors(
    isDark = false,

    // 背景（纯白）
    backgroundPrimary = Color(0xFFFFFFFF),
    backgroundGrouped = Color(0xFFF7F6F6),

    // 表面（纯白卡片）
    surface = Color(0xFFFFFFFF),
    surfaceSecondary = Color(0xFFF7F6F6),
    surfaceMuted = Color(0xFFF9F8F8),

    // 文本（深炭灰，不用纯黑）
    textPrimary = textStrong,
    textSecondary = textMuted,
    textTertiary = Color(0xFF999999),
    textQuaternary = Color(0xFFBBBBBB),

    // 边框（灰色，不用橙色边）
    border = Color(0xFFE7E7E7),
    divider = Color(0xFFEAEAEA),

    // 温暖背景
    warmSurface = Color(0xFFFFF3EB),
    warmSurfaceStrong = Color(0xFFFFE8D6),
    warmGradientStart = surfaceLight,

    tabBarBackground = Color(0xFFFFFFFF)
)

/**
 * Borders and dividers share one value here, as do the two warm surfaces, so those pairs look the
 * same in dark mode.
 */
private val DarkMivatixColors = MivatixColors(
    isDark = true,
    backgroundPrimary = Color(0xFF000000),
    backgroundGrouped = Color(0xFF000000),
    surface = Color(0xFF1C1C1E),
    surfaceSecondary = Color(0xFF232326),
    surfaceMuted = Color(0xFF161618),
    textPrimary = Color(0xFFF5F5F7),
    textSecondary = Color(0xFFB9BCC2),
    textTertiary = Color(0xFF8E939B),
    textQuaternary = Color(0xFF6E737C),
    border = Color(0xFF343438),
    divider = Color(0xFF343438),
    warmSurface = Color(0xFF35261F),
    warmSurfaceStrong = Color(0xFF35261F),
    warmGradientStart = Color(0xFF000000),
    tabBarBackground = Color(0xFF161618)
)

fun mivatixColors(isDark: Boolean): MivatixColors =
    if (isDark) DarkMivatixColors else LightMivatixColors

/**
 * The orange accent is used only in light mode: showAccent = true with the dark palette still
 * returns black backgroundPrimary.
 */
fun MivatixColors.topBarBackground(showAccent: Boolean): Color =
    if (showAccent && !isDark) brandOrange else backgroundPrimary

fun MivatixColors.loginBackgroundBrush(): Brush =
    if (isDark) {
        // Two identical stops give a flat black fill while still returning a Brush.
        Brush.verticalGradient(listOf(Color.Black, Color.Black))
    } else {
        Brush.verticalGradient(
            listOf(
                surfaceLight,
                brandOrangeSoft.copy(alpha = 0.45f),
                brandOrangeSoft.copy(alpha = 0.75f)
            )
        )
    }

fun MivatixColors.intentionBackgroundBrush(): Brush =
    if (isDark) {
        Brush.linearGradient(listOf(Color.Black, Color.Black))
    } else {
        Brush.linearGradient(listOf(
            surfaceLight,
            Color(0xFFFFF4EA),
            Color(0xFFFFE8D4)
        ))
    }

fun MivatixColors.intentionBottomBarBrush(): Brush =
    if (isDark) {
        // The top is transparent and the bottom fully opaque; the middle stop's alpha 0xCC is
        // 204/255, about 80%.
        Brush.verticalGradient(listOf(
            Color.Transparent,
            Color(0xCC000000),
            Color(0xFF000000)
        ))
    } else {
        // The middle stop's alpha 0xF7 is 247/255, about 97%, so the light fade is nearly opaque
        // by halfway.
        Brush.verticalGradient(listOf(
            Color.Transparent,
            Color(0xF7FFF2E6),
            Color(0xFFFFF2E6)
        ))
    }
