/*
 * Renders a pill-shaped label: a Surface with fully rounded corners wrapping a Row that holds an
 * optional tinted icon followed by text. One size value sets the padding, icon size, font size and
 * line height together, so each size keeps matching proportions. Colors and font weight are passed
 * straight through from the parameters.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Application tag component with configurable styles
 * Supports icon, size, background, text color, and font weight
 */
@Composable
fun AppTag(
    text: String,
    modifier: Modifier = Modifier,
    size: AppTagSize = AppTagSize.Medium,
    icon: ImageVector? = null,
    backgroundColor: Color = Color(0xFFF0F0F0),
    contentColor: Color = Color(0xFF333333),
    fontWeight: FontWeight = FontWeight.Normal,
) {
    // Each when maps every size to its own value; for example, Small gives 10dp by 4dp padding, a
    // 14dp icon and 12sp text. These are expressions with no else branch, so a new size that is
    // not added to each block here fails to compile.
    val horizontalPadding = when (size) {
        AppTagSize.Small -> 10.dp
        AppTagSize.Medium -> 14.dp
        AppTagSize.Large -> 16.dp
    }
    val verticalPadding = when (size) {
        AppTagSize.Small -> 4.dp
        AppTagSize.Medium -> 6.dp
        AppTagSize.Large -> 8.dp
    }
    val iconSize = when (size) {
        AppTagSize.Small -> 14.dp
        AppTagSize.Medium -> 16.dp
        AppTagSize.Large -> 18.dp
    }
    val fontSize = when (size) {
        AppTagSize.Small -> 12.sp
        AppTagSize.Medium -> 14.sp
        AppTagSize.Large -> 16.sp
    }
    // A 999dp radius is larger than half of any tag's height, so the corners clamp to full
    // semicircles and form a capsule.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = backgroundColor,
    ) {
        // spacedBy puts 6dp only between children, so a tag without an icon gets no extra gap.
        Row(
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                // The null description marks the icon as decorative; the text carries the meaning.
                Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = contentColor)
            }
            // Line height is always 4sp above the font size, which keeps the tag heights
            // predictable.
            Text(
                text = text,
                color = contentColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                lineHeight = when (size) {
                    AppTagSize.Small -> 16.sp
                    AppTagSize.Medium -> 18.sp
                    AppTagSize.Large -> 20.sp
                },
            )
        }
    }
}
