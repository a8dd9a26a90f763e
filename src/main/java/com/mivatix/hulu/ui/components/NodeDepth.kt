/*
 * Pairs a PickerNode with an Int depth so both travel as one value.
 */
package com.mivatix.hulu.ui.components

import com.mivatix.hulu.ui.app.PickerNode

data class NodeDepth(
    val node: PickerNode,
    val depth: Int
)
