/*
 * Sealed set of deep-link targets: the job list, or one job by id.
 */
package com.mivatix.hulu.ui.navigation

/** Deep-link destination. */
sealed class AppDeepLink {
    object Jobs : AppDeepLink()
    data class JobDetail(val jobId: String) : AppDeepLink()
}
