/*
 * A tree node for pickers, holding an id, a label, nested children, and optional translations and
 * place id.
 */
package com.mivatix.hulu.ui.app

data class PickerNode(
    val id: String,
    val label: String,
    val children: List<PickerNode> = emptyList(),
    val translations: Map<String, String> = emptyMap(),
    val placeId: String? = null
)
