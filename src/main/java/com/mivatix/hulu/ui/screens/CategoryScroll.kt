/*
 * Animates a ScrollState to a pixel offset; toInt truncates fractions, so 12.9 becomes 12.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.ScrollState

internal suspend fun animateCategoryScroll(
    scrollState: ScrollState,
    targetScrollPx: Float
) {
    scrollState.animateScrollTo(targetScrollPx.toInt())
}
