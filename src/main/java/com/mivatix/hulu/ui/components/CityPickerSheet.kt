/*
 * Sets up the shared cascade picker for choosing cities, derives its all-option rules from the
 * single-selection flag, and passes the dismiss and save callbacks straight through.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.runtime.Composable
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.PickerNode

@Composable
fun CityPickerSheet(
    copy: AppCopy,
    nodes: List<PickerNode>,
    selectedIds: Set<String>,
    isLoading: Boolean,
    singleSelection: Boolean = false,
    showResetButton: Boolean = true,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit,
) {
    // In multi-select mode every parent except HOT_CITY_PARENT_ID gets an all option; in
    // single-select mode none does.
    CascadePickerSheet(
        copy = copy,
        title = copy.pickerCityTitle,
        nodes = nodes,
        selectedIds = selectedIds,
        isLoading = isLoading,
        showParentSelectionCount = true,
        showParentAsAllOption = !singleSelection,
        parentAllOptionLabel = copy.pickerAll,
        parentIdsWithoutAllOption = if (singleSelection) emptySet() else setOf(HOT_CITY_PARENT_ID),
        singleSelect = singleSelection,
        showResetButton = showResetButton,
        onDismiss = onDismiss,
        onSave = onSave,
    )
}

/**
 * Parent id that never gets an all option.
 */
internal const val HOT_CITY_PARENT_ID = "__hot__"
