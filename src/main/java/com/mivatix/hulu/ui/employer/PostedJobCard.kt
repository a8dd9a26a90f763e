/*
 * Renders one employer's posted job as a tappable card with a title and status tag, an optional
 * salary tag, stats for published jobs, an updated line and a row of action buttons. Tapping the
 * card or Edit calls onEdit at once. Take offline and Delete only set the local confirm state,
 * which opens an AlertDialog, and only that dialog's confirm button calls onTakeOffline or
 * onDelete. Private helpers build the stats row, each stat cell, each action button and the status
 * colour pair, and each picks theme colours or fixed light colours from colors.isDark.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.components.AppTag
import com.mivatix.hulu.ui.components.AppTagSize
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.textMuted

@Composable
fun PostedJobCard(
    es: EmployerStrings,
    job: EmployerPostedJob,
    onEdit: () -> Unit,
    onTakeOffline: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = AppTheme.colors
    // Null means no dialog is open. The state is keyed on job.id, so if this card slot is reused
    // for another job, a pending confirmation resets and is never applied to the wrong job.
    var confirm by remember(job.id) { mutableStateOf<PostedJobConfirmKind?>(null) }
    val jobBorder = employerPmBorderColor()
    // The pair is destructured as background first and content colour second, matching the order
    // postedJobStatusColors returns.
    val (statusBg, statusFg) = postedJobStatusColors(job.status, colors.isDark)

    // clickable comes after clip and border, so the ripple stays inside the rounded shape. Padding
    // comes after clickable, so the 14dp inset is part of the tap area. The action buttons have
    // their own clickable handlers, so a tap on them does not also trigger this card-level onEdit.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface)
                .border(1.dp, jobBorder, RoundedCornerShape(14.dp))
                .clickable(onClick = onEdit)
                .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the title all the width the tag does not use, so a long title wraps
            // to more lines while the tag keeps its size on the right.
            Text(
                text = job.title,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.width(8.dp))
            // This when is exhaustive over the four statuses. Rejected and Offline share one
            // label, but postedJobStatusColors still gives each of them its own colours.
            AppTag(
                text =
                    when (job.status) {
                        EmployerJobStatus.Pending -> es.statusReviewing
                        EmployerJobStatus.Published -> es.statusRecruiting
                        EmployerJobStatus.Rejected, EmployerJobStatus.Offline -> es.statusClosed
                    },
                size = AppTagSize.Small,
                backgroundColor = statusBg,
                contentColor = statusFg,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(4.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A blank or whitespace-only salaryLine emits nothing, leaving the row empty. The 6dp
            // spacing applies only between children, so no gap is added.
            if (job.salaryLine.isNotBlank()) {
                AppTag(
                    text = job.salaryLine,
                    size = AppTagSize.Small,
                    backgroundColor =
                        if (colors.isDark) colors.surfaceSecondary else Color(0xFFF7F7F7),
                    contentColor =
                        if (colors.isDark) colors.textSecondary else textMuted,
                )
            }
        }

        // Stats appear only for Published jobs. The spacer below them is 12dp, while other
        // statuses get 8dp directly under the tag row.
        if (job.status == EmployerJobStatus.Published) {
            PostedJobStatsRow(es, job)
            Spacer(Modifier.height(12.dp))
        } else {
            Spacer(Modifier.height(8.dp))
        }

        // es.jobUpdated is the format pattern and updatedLabel its only argument. A pattern that
        // needs more than one argument throws MissingFormatArgumentException, and a pattern with
        // no placeholder drops the label.
        Text(
            text = String.format(es.jobUpdated, job.updatedLabel),
            fontSize = 11.sp,
            color = colors.textSecondary,
            maxLines = 2,
        )

        Spacer(Modifier.height(8.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted inner row fills the width, so buttons pack from the start with 6dp
            // gaps, for example Edit, Take offline, Delete for a published job.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PostedJobActionBtn(es.edit, primary = true, onClick = onEdit)
                // Take offline is offered only for Published jobs, so the Offline dialog can only
                // open from that state.
                if (job.status == EmployerJobStatus.Published) {
                    PostedJobActionBtn(
                        label = es.takeOffline,
                        primary = false,
                        onClick = { confirm = PostedJobConfirmKind.Offline },
                    )
                }
                // Delete is shown for every status. It passes danger = true, which overrides the
                // non-primary colours in PostedJobActionBtn.
                PostedJobActionBtn(
                    label = es.delete,
                    primary = false,
                    danger = true,
                    onClick = { confirm = PostedJobConfirmKind.Delete },
                )
            }
        }
    }

    // The dialogs sit outside the Column. AlertDialog draws in its own window, so showing it does
    // not change the card's layout.
    when (confirm) {
        // Confirm clears the state before calling the callback. Cancel and an outside tap or back
        // press only clear it, so onTakeOffline never runs for them.
        PostedJobConfirmKind.Offline ->
            AlertDialog(
                onDismissRequest = { confirm = null },
                title = { Text(es.confirmOfflineTitle) },
                text = { Text(es.confirmOfflineMessage) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirm = null
                            onTakeOffline()
                        },
                    ) {
                        Text(es.dialogConfirm)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirm = null }) { Text(es.dialogCancel) }
                },
            )
        // The Delete dialog follows the same flow as Offline, except that confirming calls
        // onDelete.
        PostedJobConfirmKind.Delete ->
            AlertDialog(
                onDismissRequest = { confirm = null },
                title = { Text(es.confirmDeleteTitle) },
                text = { Text(es.confirmDeleteMessage) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirm = null
                            onDelete()
                        },
                    ) {
                        // The confirm label uses the danger colour, matching the Delete button
                        // itself.
                        Text(es.dialogConfirm, color = EmployerPmColors.danger)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirm = null }) { Text(es.dialogCancel) }
                },
            )
        // With no pending confirmation, no dialog is composed.
        null -> {}
    }
}

/**
 * Lays out three equal-weight cells for contacted, viewed and favorited counts. The outer top
 * padding comes before clip, so those 8dp sit outside the rounded background, while the later
 * padding insets the cells inside it.
 */
@Composable
private fun PostedJobStatsRow(
    es: EmployerStrings,
    job: EmployerPostedJob,
) {
    val colors = AppTheme.colors
    val bgColor = if (colors.isDark) colors.surfaceSecondary else Color(0xFFFAFAFA)
    val lineColor = if (colors.isDark) colors.divider else Color(0xFFF0F0F0)

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(bgColor)
                .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The first two cells draw a divider at their right edge and the last does not, giving
        // exactly two separators between three cells.
        PostedJobStatCell(
            label = es.statContacted,
            value = job.contacted.toString(),
            showDivider = true,
            dividerColor = lineColor,
            modifier = Modifier.weight(1f),
        )
        PostedJobStatCell(
            label = es.statViewed,
            value = job.viewed.toString(),
            showDivider = true,
            dividerColor = lineColor,
            modifier = Modifier.weight(1f),
        )
        PostedJobStatCell(
            label = es.statFavorited,
            value = job.favorited.toString(),
            showDivider = false,
            dividerColor = lineColor,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A Box stacks the centred value and label column under an optional divider. The divider is drawn
 * over the cell's right edge, so it takes no width from the text.
 */
@Composable
private fun PostedJobStatCell(
    label: String,
    value: String,
    showDivider: Boolean,
    dividerColor: Color,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Box(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = value,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = label,
                fontSize = 10.sp,
                color = colors.textSecondary,
            )
        }
        // The divider is 0.5dp wide and 22dp tall, aligned to the vertical centre of the cell's
        // end edge.
        if (showDivider) {
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .width(0.5.dp)
                        .height(22.dp)
                        .background(dividerColor),
            )
        }
    }
}

/**
 * Draws a small pill-shaped text button whose colours come from its danger and primary flags.
 */
@Composable
private fun PostedJobActionBtn(
    label: String,
    primary: Boolean,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // danger is checked before primary, so a call with both flags true gets danger colours.
    // Neither flag gives the neutral grey style.
    val bg =
        when {
            danger ->
                if (colors.isDark) Color(0x33D4380D) else Color(0xFFFFF2F0)
            primary -> EmployerPmColors.primary
            else -> if (colors.isDark) colors.surfaceSecondary else Color(0xFFF6F6F6)
        }
    // The foreground follows the same precedence as bg, so each flag combination keeps a matching
    // pair.
    val fg =
        when {
            danger -> EmployerPmColors.danger
            primary -> Color.White
            else -> if (colors.isDark) colors.textPrimary else Color(0xFF444444)
        }
    // clip precedes background and clickable, so both the fill and the ripple are rounded. Padding
    // after clickable makes the whole padded pill tappable, not just the glyphs.
    Text(
        text = label,
        modifier =
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(bg)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = fg,
    )
}

// Background and foreground colours of the status tag.
private fun postedJobStatusColors(
    status: EmployerJobStatus,
    isDark: Boolean,
): Pair<Color, Color> {
    // In light mode each status gets a fixed tinted background with its matching EmployerPmColors
    // foreground. Both branches are exhaustive over the four statuses.
    if (!isDark) {
        return when (status) {
            EmployerJobStatus.Pending -> Color(0xFFFFF7E6) to EmployerPmColors.pending
            EmployerJobStatus.Published -> Color(0xFFF6FFED) to EmployerPmColors.success
            EmployerJobStatus.Rejected -> Color(0xFFFFF2F0) to EmployerPmColors.danger
            EmployerJobStatus.Offline -> Color(0xFFF0F5FF) to EmployerPmColors.offlineBlue
        }
    }
    // In dark mode both colours of each pair are fixed literals, so EmployerPmColors is not used
    // here.
    return when (status) {
        EmployerJobStatus.Pending -> Color(0xFF2A2418) to Color(0xFFE5A84D)
        EmployerJobStatus.Published -> Color(0xFF1A2E14) to Color(0xFF7BD66A)
        EmployerJobStatus.Rejected -> Color(0xFF2E1A18) to Color(0xFFFF8A75)
        EmployerJobStatus.Offline -> Color(0xFF1A1F2E) to Color(0xFF8EB4FF)
    }
}
