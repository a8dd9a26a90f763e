/*
 * Draws a full-width top bar. Its row holds a 40dp left slot with either a circular back button or
 * a blank spacer, then a one-line centered title that takes the remaining width, then an optional
 * text action on the right. A divider can follow below the row. All colors come from
 * AppTheme.colors unless the caller passes its own background.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivatix.hulu.ui.theme.AppTheme

/**
 * 返回按钮 + 居中标题的顶栏。
 */
@Composable
fun AppBackTopBar(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Unspecified,
    /** 右侧按钮文案，传入时与 [onTrailingClick] 成对使用 */
    trailingText: String? = null,
    onTrailingClick: (() -> Unit)? = null,
    /** 是否显示底部分割线 */
    showBottomDivider: Boolean = false,
) {
    val colors = AppTheme.colors
    // Color.Unspecified means no override and falls back to the theme's primary background. Any
    // other color, including a transparent one, replaces it.
    val background = if (backgroundColor == Color.Unspecified) colors.backgroundPrimary else backgroundColor
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(background),
    ) {
        // The status-bar inset is applied to the row, not the column. The column's background
        // therefore fills the area behind the status bar, while the bar's content sits below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onBack removes the back button entirely, not just its click handling.
            if (onBack != null) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.textPrimary,
                    )
                }
            } else {
                // The spacer has the same 40dp width as the button, so the title keeps its
                // position whether or not a back action exists.
                Spacer(Modifier.size(40.dp))
            }
            // weight(1f) gives the title all the width left after the two side slots. Titles that
            // are too long are cut to one line with an ellipsis.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The 40dp minimum width reserves the right slot even when it is empty. This keeps the
            // title's space close to that of the left slot.
            Box(
                modifier = Modifier
                    .widthIn(min = 40.dp)
                    .padding(end = 4.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The action text appears only when both trailingText and onTrailingClick are
                // non-null. Passing only one of them leaves the slot empty.
                if (trailingText != null && onTrailingClick != null) {
                    Text(
                        text = trailingText,
                        modifier = Modifier.clickable(onClick = onTrailingClick),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // The divider is placed under the row, after the status-bar padding, so it marks the
        // bottom edge of the bar.
        if (showBottomDivider) {
            HorizontalDivider(
                thickness = 1.dp,
                color = colors.divider,
            )
        }
    }
}
