/*
 * Wraps closeComplaintDialog in a callable object, so the complaint dialog's four state holders
 * can be handed over as one () -> Unit.
 */
package com.mivatix.hulu.ui.screens

/**
 * It keeps references to the MutableState holders, not their values, so each call sees the current
 * state.
 */
internal class CloseComplaintDialogAction(
    private val isComplaintSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val isComplaintVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedComplaintCode: androidx.compose.runtime.MutableState<String?>,
    private val complaintDescription: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() = closeComplaintDialog(
        isComplaintSubmitting,
        isComplaintVisible,
        selectedComplaintCode,
        complaintDescription,
    )
}
