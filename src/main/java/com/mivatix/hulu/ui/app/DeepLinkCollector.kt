/*
 * Collects deep links from a flow into two Compose states: a jobs link raises a pending-navigation
 * flag, and a job-detail link stores its job id.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState
import com.mivatix.hulu.ui.navigation.AppDeepLink
import kotlinx.coroutines.flow.FlowCollector

internal class DeepLinkCollector(
    private val pendingNavigateToJobs: MutableState<Boolean>,
    private val pendingDeepLinkJobId: MutableState<String?>,
) : FlowCollector<AppDeepLink> {
    override suspend fun emit(value: AppDeepLink) {
        when (value) {
            is AppDeepLink.Jobs -> pendingNavigateToJobs.value = true
            is AppDeepLink.JobDetail -> pendingDeepLinkJobId.value = value.jobId
        }
    }
}
