/*
 * Bundles everything submitComplaint needs into a () -> Unit, so the complaint dialog can trigger
 * submission through one callable object.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.components.ComplaintReasonOption
import kotlinx.coroutines.CoroutineScope

/**
 * It passes the MutableState holders, not their values, so each call works with the dialog's
 * current selection, description and flags.
 */
internal class SubmitComplaintAction(
    private val jobId: String,
    private val complaintOptions: List<ComplaintReasonOption>,
    private val coroutineScope: CoroutineScope,
    private val selectedComplaintCode: androidx.compose.runtime.MutableState<String?>,
    private val isComplaintSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val complaintDescription: androidx.compose.runtime.MutableState<String>,
    private val context: Context,
    private val language: AppLanguage,
    private val copy: AppCopy,
    private val isComplaintVisible: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Named arguments stop the two MutableState<Boolean> flags, which share a type, from being
     * swapped if submitComplaint's parameter order changes.
     */
    override fun invoke() = submitComplaint(
        jobId = jobId,
        complaintOptions = complaintOptions,
        coroutineScope = coroutineScope,
        selectedComplaintCode = selectedComplaintCode,
        isComplaintSubmitting = isComplaintSubmitting,
        complaintDescription = complaintDescription,
        context = context,
        language = language,
        copy = copy,
        isComplaintVisible = isComplaintVisible,
    )
}
