/*
 * Lets shareJob be passed wherever a () -> Unit is expected.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.JobPosting

/**
 * It holds the job state holder, so shareJob gets the job current at call time.
 */
internal class ShareJobAction(
    private val context: Context,
    private val copy: AppCopy,
    private val job: androidx.compose.runtime.MutableState<JobPosting?>,
) : () -> Unit {
    override fun invoke() = shareJob(context, copy, job)
}
