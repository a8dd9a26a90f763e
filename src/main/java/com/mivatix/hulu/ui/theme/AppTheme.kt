/*
 * Exposes the active MivatixColors palette to composables by reading LocalMivatixColors where it
 * is called.
 */
package com.mivatix.hulu.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object AppTheme {
    val colors: MivatixColors
        @Composable
        @ReadOnlyComposable
        get() = LocalMivatixColors.current
}
