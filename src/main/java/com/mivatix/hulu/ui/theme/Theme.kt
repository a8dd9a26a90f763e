/*
 * Picks a dark or light look from a ThemeMode and the system dark setting. It supplies two
 * palettes that agree: a Material ColorScheme and the custom mivatixColors palette. Both
 * ColorSchemes are built once at file level. DodojobandroidTheme first resolves the dark flag,
 * then selects the matching scheme and builds the custom palette from that same flag. It then
 * provides both to its content.
 */
package com.mivatix.hulu.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Built once when the file loads. Dark roles come from mivatixColors(isDark = true), so the
 * Material and custom palettes match.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = brandOrange,
    onPrimary = mivatixColors(isDark = true).backgroundPrimary,
    secondary = brandGold,
    onSecondary = mivatixColors(isDark = true).textPrimary,
    tertiary = brandOrangeSoft,
    onTertiary = mivatixColors(isDark = true).textPrimary,
    background = mivatixColors(isDark = true).backgroundPrimary,
    onBackground = mivatixColors(isDark = true).textPrimary,
    surface = mivatixColors(isDark = true).surface,
    onSurface = mivatixColors(isDark = true).textPrimary,
    surfaceVariant = mivatixColors(isDark = true).surfaceSecondary,
    onSurfaceVariant = mivatixColors(isDark = true).textSecondary,
    outline = mivatixColors(isDark = true).border,
    outlineVariant = mivatixColors(isDark = true).divider,
)

/**
 * Unlike the dark scheme, onSecondary and onTertiary here use fixed colors instead of
 * mivatixColors.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = brandOrange,
    onPrimary = mivatixColors(isDark = false).backgroundPrimary,
    secondary = brandGold,
    onSecondary = textStrong,
    tertiary = brandOrangeSoft,
    onTertiary = brandOrangeDark,
    background = mivatixColors(isDark = false).backgroundPrimary,
    onBackground = mivatixColors(isDark = false).textPrimary,
    surface = mivatixColors(isDark = false).surface,
    onSurface = mivatixColors(isDark = false).textPrimary,
    surfaceVariant = mivatixColors(isDark = false).surfaceSecondary,
    onSurfaceVariant = mivatixColors(isDark = false).textSecondary,
    outline = mivatixColors(isDark = false).border,
    outlineVariant = mivatixColors(isDark = false).divider,
)

/**
 * Wrap screens in this so Material components and code reading LocalMivatixColors see matching
 * colors; themeMode defaults to SYSTEM.
 */
@Composable
fun DodojobandroidTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // The current system dark setting is passed in, and resolveDarkTheme combines it with
    // themeMode to give one flag.
    val darkTheme = themeMode.resolveDarkTheme(isSystemInDarkTheme())
    // Selects one of the prebuilt file-level schemes, so no ColorScheme is built during
    // composition.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // Uses the same darkTheme flag as the scheme choice, so the custom palette never disagrees
    // with the Material one.
    val mivatixColors = mivatixColors(isDark = darkTheme)

    // Provided outside MaterialTheme, so content reads both LocalMivatixColors and the Material
    // scheme.
    CompositionLocalProvider(
        LocalMivatixColors provides mivatixColors,
    ) {
        // Content gets this scheme together with the shared Typography.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}
