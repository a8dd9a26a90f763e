package com.mivatix.hulu.ui.components

/**
 * Internal, so the cascade picker in PickerComponents.kt can create and read it.
 */
internal data class CascadePickerOption(
    val id: String,
    val label: String,
    val representsParentSelection: Boolean = false,
)
