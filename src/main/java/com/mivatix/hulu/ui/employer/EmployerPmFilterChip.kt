/*
 * Draws two small pill-shaped tappable labels for employer screens, picking colors from
 * AppTheme.colors by dark mode and from EmployerPmColors. Each one resolves its colors first, then
 * adds a fixed chain of clip, border, background, click and padding to the caller's modifier. Only
 * the filter chip reacts to selected, which it does not store.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.textMuted

@Composable
fun EmployerPmFilterChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = AppTheme.colors
    // Selected always takes the primary color; unselected chips use the theme border in dark mode
    // and a fixed light gray otherwise.
    val border =
        if (selected) EmployerPmColors.primary
        else if (c.isDark) c.border else Color(0xFFE8E8E8)
    val bg =
        if (selected) {
            if (c.isDark) {
                // In dark mode the selected fill is the primary color at 22% alpha rather than
                // chipBg.
                EmployerPmColors.primary.copy(alpha = 0.22f)
            } else {
                EmployerPmColors.chipBg
            }
        } else if (c.isDark) {
            c.surfaceSecondary
        } else {
            Color.White
        }
    val textColor =
        if (selected) EmployerPmColors.primary else if (c.isDark) c.textSecondary else textMuted
    // Padding comes last, so it sits inside the border and fill, and clip comes before clickable,
    // so the press indication stays within the pill. A 16sp line height plus 6dp above and below
    // gives a chip about 28dp tall at default font scale, and the 999dp corner is clamped to half
    // that, 14dp, which makes the ends fully round.
    Text(
        text = label,
        modifier =
            modifier
                .clip(RoundedCornerShape(999.dp))
                .border(1.dp, border, RoundedCornerShape(999.dp))
                .background(bg, RoundedCornerShape(999.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        color = textColor,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = 16.sp,
    )
}

@Composable
fun EmployerPmOutlineChip(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = AppTheme.colors
    val border = if (c.isDark) c.border else Color(0xFFE7E7E7)
    // This fill is drawn without a shape; the earlier clip is what rounds it.
    val fill = if (c.isDark) c.surfaceSecondary else Color.White
    val fg = if (c.isDark) c.textSecondary else textMuted
    Text(
        text = label,
        modifier =
            modifier
                .clip(RoundedCornerShape(999.dp))
                .border(1.dp, border, RoundedCornerShape(999.dp))
                .background(fill)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        color = fg,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}
