/*
 * Turns the saved appearance choice into a dark-or-light decision: only SYSTEM reads the device
 * flag, and LIGHT and DARK ignore it.
 */
package com.mivatix.hulu.ui.theme

/**
 * The appearance chosen in settings; SYSTEM follows the device's dark mode.
 */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK;

    fun resolveDarkTheme(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

}
