/*
 * Renders one full-width, rounded, bordered row that responds to a tap anywhere on it, with a text
 * label at the start and caller-supplied trailing content at the end. The muted flag only swaps
 * the label colour to a placeholder tone.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.ui.theme.AppTheme

@Composable
fun EmployerPickRow(
    text: String,
    muted: Boolean,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit
) {
    val colors = AppTheme.colors
    // Clip comes before clickable, so the press ripple stays inside the rounded corners, and
    // padding comes last, so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, employerPmBorderColor(), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the label all the width that trailing leaves free.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = if (muted) colors.employerPmFieldPlaceholder() else colors.textPrimary,
            fontSize = 14.sp
        )
        trailing()
    }
}
