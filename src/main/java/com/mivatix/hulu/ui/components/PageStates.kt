/*
 * Gives screens two full-page placeholders, loading and empty, that share one layout. PageState
 * stacks a top slot over a centred message, and the public functions only choose the slot's
 * content and the text colour. Position and size come wholly from the caller's modifier.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange

/**
 * A spinner above the loading message, centred in whatever box the caller places it in.
 */
@Composable
fun PageLoading(message: String, modifier: Modifier = Modifier) {
    // Loading uses the secondary text colour and the empty state uses tertiary; that is the only
    // text difference between the two.
    PageState(message = message, textColor = AppTheme.colors.textSecondary, modifier = modifier) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = brandOrange,
            strokeWidth = 2.5.dp,
        )
    }
}

/**
 * An empty-box icon above the message; callers add their own retry action below it.
 */
@Composable
fun PageEmptyState(message: String, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    PageState(message = message, textColor = colors.textTertiary, modifier = modifier) {
        Icon(
            imageVector = Icons.Outlined.Inbox,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = colors.textQuaternary,
        )
    }
}

@Composable
private fun PageState(message: String, textColor: Color, modifier: Modifier, top: @Composable () -> Unit) {
    // The caller's modifier goes on this Column, so the caller sets its size and placement. The
    // 10dp gap separates the slot from the message.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        top()
        Text(text = message, color = textColor, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
