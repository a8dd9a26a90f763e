/*
 * Opens the detail screen for a job id held from a deep link, but only once the user is signed in
 * and the entry route is "tabs".
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.ui.navigation.Routes

internal suspend fun navigateToPendingDeepLinkJob(
    navController: NavHostController,
    pendingDeepLinkJobId: MutableState<String?>,
    authSession: MutableState<AuthSession>,
    resolvedEntryRoute: MutableState<String>,
) {
    val jobId = pendingDeepLinkJobId.value ?: return
    if (!authSession.value.isAuthenticated) return
    if (resolvedEntryRoute.value != "tabs") return
    // The id is cleared before navigating, so each pending id opens detail once.
    pendingDeepLinkJobId.value = null
    navController.navigate(Routes.detail(jobId))
}
