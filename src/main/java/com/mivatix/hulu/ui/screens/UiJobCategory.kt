/*
 * Describes a job category by id and label; its icon URL may be null.
 */
package com.mivatix.hulu.ui.screens

internal data class UiJobCategory(
    val id: String,
    val label: String,
    val iconUrl: String?,
)
