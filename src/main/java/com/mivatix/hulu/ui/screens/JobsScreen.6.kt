package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange

@Composable
private fun CategoryBubble(
    categoryIndex: Int,
    label: String,
    iconUrl: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // Remembered so the same source survives recomposition; with indication null, tapping anywhere
    // on the bubble or label shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .width(68.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Dark theme uses a flat warm surface; light theme flips the gradient direction when selected.
        val iconBg = if (colors.isDark) {
            // A two-stop gradient of one color paints a flat fill while keeping iconBg a single
            // Brush type for every branch.
            Brush.linearGradient(listOf(colors.warmSurface, colors.warmSurface))
        } else if (selected) {
            Brush.linearGradient(
                listOf(Color(0xFFFFE8D6), Color(0xFFFFF6F0)),
            )
        } else {
            Brush.linearGradient(
                listOf(Color(0xFFFFF6F0), Color(0xFFFFE8D6)),
            )
        }
        // An unselected bubble gets a 0.dp border, which Compose draws as a one-pixel hairline, so
        // the transparent color is what hides it.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(iconBg)
                .border(
                    width = if (selected) 1.dp else 0.dp,
                    color = if (selected) brandOrange.copy(alpha = 0.45f) else Color.Transparent,
                    shape = RoundedCornerShape(14.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is optional; Fit keeps the whole artwork visible inside the bubble.
            if (!iconUrl.isNullOrBlank()) {
                // Empty loading and error slots leave only the background while an image loads or
                // fails; 38dp inside 48dp leaves a 5dp margin per side.
                SubcomposeAsyncImage(
                    model = iconUrl,
                    contentDescription = label,
                    modifier = Modifier.size(38.dp),
                    loading = {},
                    error = {},
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // Full width of the 68dp column is what centers the label and triggers ellipsis; two lines
        // at 14sp cap it at 28sp tall.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = if (selected) brandOrange else colors.textSecondary,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
private fun RowScope.SearchFilterButton(
    modifier: Modifier = Modifier,
    label: String,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // The caller's modifier comes first so RowScope sizing such as weight applies. Clip precedes
    // background and clickable so both follow the pill. Height precedes padding, so the 10dp sits
    // inside the 30dp.
    val triggerModifier = modifier
        .clip(RoundedCornerShape(20.dp))
        .background(colors.surface)
        .border(0.5.dp, colors.border, RoundedCornerShape(20.dp))
        .clickable(onClick = onClick)
        .height(30.dp)
        .padding(horizontal = 10.dp)
    Row(
        modifier = triggerModifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description because the label beside it already names the action.
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.textTertiary,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = label,
            color = colors.textTertiary,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}
