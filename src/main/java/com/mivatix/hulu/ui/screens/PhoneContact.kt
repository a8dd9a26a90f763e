/*
 * Resolves a job's contact and builds phone entries from it and the current job. It then shows a
 * toast when there are none, or logs the click and hands the entries to the carrier sheet state.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.jobs.ContactPhoneOperatorItem
import com.mivatix.hulu.core.jobs.JdContactResponse
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics

@Suppress("LongParameterList")
internal suspend fun openPhoneContact(
    context: Context,
    copy: AppCopy,
    analytics: FirebaseAnalytics,
    jobId: String,
    contactState: androidx.compose.runtime.MutableState<JdContactResponse?>,
    language: AppLanguage,
    jobState: androidx.compose.runtime.MutableState<JobPosting?>,
    phoneCarrierSheetEntries: androidx.compose.runtime.MutableState<List<ContactPhoneOperatorItem>>,
) {
    // A contact already held in contactState is reused. ensureContact is called only when it is
    // null, and its result may itself be null.
    val contact = contactState.value ?: ensureContact(contactState, context, language, jobId, copy)
    val entries = buildContactPhoneEntries(contact, jobState.value)
    // An empty list ends here, with no analytics event logged and the sheet state left as it was.
    if (entries.isEmpty()) {
        showAppToast(context, copy.detailPhoneUnavailable)
    } else {
        AnalyticsTracker.logContactButtonClick(analytics, "phone", jobId)
        phoneCarrierSheetEntries.value = entries
    }
}
