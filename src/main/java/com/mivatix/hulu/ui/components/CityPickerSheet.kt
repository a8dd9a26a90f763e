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
    CascadePickerSheet(
        copy = copy,
        title = copy.pickerCityTitle,
        nodes = nodes,
        selectedIds = selectedIds,
        isLoading = isLoading,
        allowParentSelection = true,
        includeAllOption = !singleSelection,
        allLabel = copy.pickerAll,
        initiallyExpandedIds = if (singleSelection) emptySet() else setOf(HOT_CITY_PARENT_ID),
        singleSelection = singleSelection,
        showResetButton = showResetButton,
        onDismiss = onDismiss,
        onSave = onSave,
    )
}

private const val HOT_CITY_PARENT_ID = "__hot__"
