package com.mivatix.hulu.ui.components

/**
 * Top-level private, so only code in this same file can create or read it.
 */
private data class CascadePickerOption(
    val id: String,
    val label: String,
    val representsParentSelection: Boolean = false,
)
