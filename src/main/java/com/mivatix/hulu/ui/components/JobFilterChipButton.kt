/*
 * Draws the compact filter pills above the job list. JobFilterChipIcons gives callers the two
 * icons to pass in. JobFilterChipButton lays out the icon, label, optional count badge and a down
 * arrow in one clickable row. The pill holds no state, so the label, count and click action all
 * come from the caller.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange

/**
 * Icons of the list filter chips: the city chip and the job-type chip.
 */
object JobFilterChipIcons {
    /**
     * Declared as getters, so nothing is stored on this object.
     */
    val mapPin: ImageVector get() = Icons.Outlined.LocationOn
    val grid: ImageVector get() = Icons.Outlined.GridView
}

/**
 * A pill that opens a filter picker: icon, the first selected label and, when more than one is
 * selected, a count badge. A null count shows no badge.
 */
@Composable
fun JobFilterChipButton(
    label: String,
    count: Int?,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // 20dp pill. The fixed 30dp height keeps every chip the same height whatever its content.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(colors.surface)
            .border(0.5.dp, colors.border, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .height(30.dp)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = brandOrange,
        )
        // Labels stop at 120dp and end in an ellipsis, so the chip's width stays bounded.
        Text(
            text = label,
            modifier = Modifier.widthIn(max = 120.dp),
            color = colors.textPrimary,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Any non-null count shows, zero included. Hiding the badge for a single selection is left
        // to the caller, by passing null.
        if (count != null) {
            // The 999dp radius is clamped to the badge's size, giving round ends whether the count
            // has one digit or several.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(brandOrange)
                    .padding(horizontal = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = count.toString(),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The arrow only marks the chip as one that opens a picker; it has no click of its own.
        Icon(
            imageVector = Icons.Outlined.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = colors.textTertiary,
        )
    }
}
