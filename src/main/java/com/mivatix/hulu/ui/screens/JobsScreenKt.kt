package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.R
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.theme.AppTheme
import kotlin.ranges.coerceIn

// Expanded logo and slogan fade out as the bar collapses, while a smaller logo fades in.
@Composable
private fun JobsTopBarBrand(
    copy: AppCopy,
    collapseFraction: Float,
) {
    val colors = AppTheme.colors
    // Title fades over the first 55% of collapse: fraction 0 gives 1, 0.275 gives 0.5, and 0.55 or
    // more gives 0.
    val titleAlpha = (1f - (collapseFraction / 0.55f)).coerceIn(0f, 1f)
    // Small logo starts at fraction 0.2 and reaches full at 1, e.g. 0.6 gives 0.5, so both logos
    // are partly visible between 0.2 and 0.55.
    val brandAlpha = ((collapseFraction - 0.2f) / 0.8f).coerceIn(0f, 1f)
    // Not clamped here, so the fraction must stay within 0..1; 0.5 gives 30dp.
    val logoHeight = lerp(38.dp, 22.dp, collapseFraction)

    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .alpha(titleAlpha),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.logo_label_white),
                contentDescription = copy.appName,
                modifier = Modifier.height(logoHeight),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = copy.slogan,
                color = Color.White.copy(alpha = titleAlpha * 0.92f),
                fontSize = 13.sp,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Drawn in the same Box at the top start, overlapping the expanded column and kept at a
        // fixed 36dp.
        Image(
            painter = painterResource(R.drawable.logo_label_white),
            contentDescription = copy.appName,
            modifier = Modifier.height(36.dp).alpha(brandAlpha),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun JobsTopBarSearchAction(
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(
                if (colors.isDark) {
                    colors.surfaceSecondary
                } else {
                    Color.White.copy(alpha = 0.30f)
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (colors.isDark) colors.textPrimary else Color.White,
        )
    }
}
