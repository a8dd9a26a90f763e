/*
 * Wraps the Material 3 ModalBottomSheet so every sheet gets the same shape, colours and height
 * limit, and adds a header shortcut. The caller passes content as a ColumnScope lambda and owns
 * the open state. The sheet shows while the caller composes it, and onDismiss is where the caller
 * stops composing it.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mivatix.hulu.ui.theme.AppTheme

/**
 * Bottom sheet shared by the pickers and the complaint form. Like the phone carrier sheet it opens
 * fully expanded with no drag handle, and a swipe down, a scrim tap or back calls onDismiss. The content column is capped at maxHeight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppModalSheet(
    onDismiss: () -> Unit,
    maxHeight: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AppTheme.colors
    // skipPartiallyExpanded leaves the sheet either fully expanded or hidden, never half open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.surface,
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = null,
    ) {
        // heightIn caps the height but doesn't fix it: with maxHeight 360.dp, two short rows give
        // a sheet only as tall as those rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight),
            content = content,
        )
    }
}

/**
 * Sheet title on the left and a round close button on the right: the complaint sheet's header.
 */
@Composable
fun AppSheetHeader(title: String, onClose: () -> Unit) = ComplaintHeader(title = title, onClose = onClose)
