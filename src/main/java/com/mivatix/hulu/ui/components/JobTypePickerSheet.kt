/*
 * Shows a job-type picker by handing everything to CascadePickerSheet, using the job-type title
 * from copy and setting showParentAsAllOption to true; nodes, selection, loading, dismiss and save
 * pass through unchanged.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.runtime.Composable
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.PickerNode

@Composable
fun JobTypePickerSheet(
    copy: AppCopy,
    nodes: List<PickerNode>,
    selectedIds: Set<String>,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit
) {
    CascadePickerSheet(
        copy = copy,
        title = copy.pickerJobTypeTitle,
        nodes = nodes,
        selectedIds = selectedIds,
        isLoading = isLoading,
        showParentAsAllOption = true,
        onDismiss = onDismiss,
        onSave = onSave
    )
}
