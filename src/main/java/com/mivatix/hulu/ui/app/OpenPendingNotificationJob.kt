package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.ui.navigation.Routes

/** Opens the pending notification job's detail once the user is authenticated and the entry route is tabs. */
internal fun openPendingNotificationJob(
    navController: NavHostController,
    pendingNotificationJobId: MutableState<String?>,
    authSession: MutableState<AuthSession>,
    resolvedEntryRoute: MutableState<String>,
) {
    // The id stays pending until signed in with entry route tabs; a later call retries.
    val jobId = pendingNotificationJobId.value ?: return
    if (!authSession.value.isAuthenticated) {
        return
    }
    if (resolvedEntryRoute.value != "tabs") {
        return
    }
    // Cleared first so the detail opens only once.
    pendingNotificationJobId.value = null
    navController.navigate(Routes.detail(jobId))
}
