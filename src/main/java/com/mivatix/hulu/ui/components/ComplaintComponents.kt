/*
 * Renders a complaint form inside a modal sheet: a header with a close button, a scrollable body
 * with a warning badge, info text, a two-column grid of reason chips and a multi-line description
 * field, then a footer with cancel and submit buttons. ComplaintDialog keeps no state of its own.
 * The caller owns the selected reason code, the description text and the submitting flag, and
 * learns of every tap or edit through the callbacks. ComplaintHeader draws the title row and
 * ComplaintReasonChip draws one reason; both pass clicks straight up to the caller.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange

/**
 * The UI changes only when the caller passes back new values for selectedCode, description or
 * isSubmitting. Both the header close button and the cancel button call onDismiss, and
 * AppModalSheet also receives onDismiss.
 */
@Composable
fun ComplaintDialog(
    copy: AppCopy,
    options: List<ComplaintReasonOption>,
    selectedCode: String?,
    description: String,
    isSubmitting: Boolean,
    onSelect: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit
) {
    val colors = AppTheme.colors
    AppModalSheet(
        onDismiss = onDismiss,
        maxHeight = 620.dp
    ) {
        ComplaintHeader(
            title = copy.complaintTitle,
            onClose = onDismiss
        )

        // weight(1f, fill = false) lets the body shrink to fit its content while taking no more
        // than the height left beside the header and footer. Anything taller scrolls here, so the
        // footer row below stays in view.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The clip comes before the background, so the orange fill is drawn as a 42dp circle
            // rather than a square.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(brandOrange)
                    .size(42.dp)
                    .align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it.
                Icon(
                    imageVector = Icons.Outlined.WarningAmber,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = Color.White
                )
            }

            // Padding on an empty Spacer becomes its height, so this gives a 6dp vertical gap; the
            // later spacers work the same way.
            Spacer(Modifier.padding(top = 6.dp))

            Text(
                text = copy.complaintInfo,
                modifier = Modifier.fillMaxWidth(),
                color = colors.textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )

            Spacer(Modifier.padding(top = 16.dp))

            Text(
                text = copy.complaintReasonLabel,
                color = colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.padding(top = 10.dp))

            // Reasons are laid out two per row; a lone last chip keeps half width
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // chunked(2) splits five options into rows [a, b], [c, d] and [e], and the last
                // row gets the filler spacer below. An empty options list produces no rows at all.
                options.chunked(2).forEach { rowOptions ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A chip is highlighted when its code equals selectedCode. A null
                        // selectedCode highlights none, and two options sharing a code would both
                        // light up.
                        rowOptions.forEach { option ->
                            ComplaintReasonChip(
                                label = option.label,
                                selected = option.code == selectedCode,
                                modifier = Modifier.weight(1f),
                                onClick = remember(onSelect, option) { { onSelect(option.code) } }
                            )
                        }
                        if (rowOptions.size == 1) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }

            Spacer(Modifier.padding(top = 16.dp))

            Text(
                text = copy.complaintDescriptionLabel,
                color = colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.padding(top = 10.dp))

            // Every keystroke goes to onDescriptionChange, and this code puts no length limit on
            // the text. The field is at least four lines tall (and at least 96dp), grows to five
            // lines, and scrolls inside itself after that.
            OutlinedTextField(
                value = description,
                onValueChange = onDescriptionChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp),
                textStyle = TextStyle(
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                ),
                placeholder = {
                    Text(
                        text = copy.complaintPlaceholder,
                        color = colors.textQuaternary,
                        fontSize = 13.sp
                    )
                },
                maxLines = 5,
                minLines = 4,
                shape = RoundedCornerShape(16.dp)
            )
            Spacer(Modifier.padding(top = 16.dp))
        }

        // The footer sits outside the scrolling column, so it stays below the body.
        // navigationBarsPadding lifts the buttons above the system navigation bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1 and 2 split the row width left after the 12dp gap. With 312dp of content
            // width, cancel gets 100dp and submit gets 200dp.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 42.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss
                    ),
                shape = RoundedCornerShape(12.dp),
                color = colors.surface,
                border = BorderStroke(0.5.dp, colors.border)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = copy.cancelAction,
                        color = colors.textSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            Surface(
                modifier = Modifier
                    .weight(2f)
                    .heightIn(min = 42.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onSubmit
                    ),
                shape = RoundedCornerShape(12.dp),
                // Dimmed until a reason is picked and while submitting
                color = if (selectedCode == null || isSubmitting) Color(0xFFFFD8B4) else brandOrange
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // While isSubmitting is true, the submit label becomes copy.pickerLoading
                    // instead of the submit text.
                    Text(
                        text = if (isSubmitting) copy.pickerLoading else copy.complaintSubmitAction,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * SpaceBetween pushes the title to the left edge and the close circle to the right. Only the 28dp
 * circle is clickable, and it calls onClose.
 */
@Composable
internal fun ComplaintHeader(title: String, onClose: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp
        )

        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(colors.surfaceSecondary)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.textSecondary
            )
        }
    }
}

/**
 * One flag, selected, switches four things together: the surface color, the border color, the text
 * color and the font weight. The chip keeps no state, so its look follows only what the caller
 * passes in.
 */
@Composable
private fun ComplaintReasonChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    // The caller's modifier comes first, so the row's weight(1f) sets the width before the 48dp
    // minimum height is applied. Long labels wrap and make the chip taller. Because the row aligns
    // to Top, two chips in one row can end up different heights.
    Surface(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) colors.warmSurface else colors.surfaceMuted,
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) brandOrange else colors.border
        )
    ) {
        // fillMaxWidth makes the box span the whole chip, so the centered label sits in the middle
        // of the chip and not only within its own text width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 11.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = if (selected) brandOrange else colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }
    }
}
