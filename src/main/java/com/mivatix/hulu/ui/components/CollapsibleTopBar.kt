/*
 * Draws a top bar whose height and top padding shrink from their expanded to their collapsed
 * values as the caller's fraction goes from 0 to 1. The fraction is clamped once, then drives both
 * interpolations and is passed to the left slot so its content can animate in step. The left slot
 * takes whatever width the right-hand action row leaves over, while the outer box paints the
 * background across the full width.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp

import com.mivatix.hulu.ui.theme.AppTheme

@Composable
fun CollapsibleTopBar(
    collapseFraction: Float,
    modifier: Modifier = Modifier,
    expandedHeight: Dp,
    collapsedHeight: Dp = 50.dp,
    backgroundColor: Color = Color.Unspecified,
    horizontalPadding: Dp = 16.dp,
    expandedTopPadding: Dp = 0.dp,
    collapsedTopPadding: Dp = 0.dp,
    actionSpacing: Dp = 12.dp,
    leftContent: @Composable BoxScope.(Float) -> Unit,
    rightContent: @Composable RowScope.() -> Unit = {},
) {
    val colors = AppTheme.colors
    // Color.Unspecified is the default and falls back to the theme's primary background.
    val resolvedBackground = if (backgroundColor == Color.Unspecified) {
        colors.backgroundPrimary
    } else {
        backgroundColor
    }
    // Clamping stops lerp from extrapolating: a fraction of 1.4 becomes 1 and gives exactly
    // collapsedHeight.
    val safeFraction = collapseFraction.coerceIn(0f, 1f)
    // With expandedHeight 100.dp, collapsedHeight 50.dp and a fraction of 0.5, the height is
    // 75.dp.
    val animatedHeight = lerp(expandedHeight, collapsedHeight, safeFraction)
    val animatedTopPadding = lerp(expandedTopPadding, collapsedTopPadding, safeFraction)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(resolvedBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(animatedHeight)
                .padding(
                    start = horizontalPadding,
                    top = animatedTopPadding,
                    end = horizontalPadding,
                )
                .clipToBounds(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 lets this slot fill the width left after the actions are measured, which
            // pushes the actions to the end.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                leftContent(safeFraction)
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(actionSpacing),
                verticalAlignment = Alignment.Top,
                content = rightContent,
            )
        }
    }
}
