/*
 * Pairs a complaint reason's code with its display label.
 */
package com.mivatix.hulu.ui.components

data class ComplaintReasonOption(
    val code: String,
    val label: String,
)
