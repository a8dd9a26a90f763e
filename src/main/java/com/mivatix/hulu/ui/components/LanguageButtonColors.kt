/*
 * Holds the container, border and content colors for one language button.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.ui.graphics.Color

internal data class LanguageButtonColors(
    val container: Color,
    val border: Color,
    val content: Color
)
