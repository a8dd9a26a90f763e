/*
 * Performs a one-shot switch to the jobs tab after login, armed by a pending flag. The flag is
 * cleared only once session and entry route are ready, so a repeated call does nothing.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.ui.navigation.RootTab

internal suspend fun navigateToJobsAfterLogin(
    navController: NavHostController,
    pendingNavigateToJobs: MutableState<Boolean>,
    authSession: MutableState<AuthSession>,
    resolvedEntryRoute: MutableState<String>,
    selectedTabRoute: MutableState<String>,
) {
    // Each guard returns without clearing the flag, so the request stays pending until a later
    // call finds the user signed in on "tabs".
    if (!pendingNavigateToJobs.value) return
    if (!authSession.value.isAuthenticated) return
    if (resolvedEntryRoute.value != "tabs") return
    pendingNavigateToJobs.value = false
    selectedTabRoute.value = RootTab.JOBS.route
    // When "tabs" is already the current route, only the selected tab changes and no navigation
    // happens.
    if (navController.currentBackStackEntry?.destination?.route != "tabs") {
        navController.navigate("tabs") {
            // The whole stack goes, so "login" never stays under "tabs".
            popUpTo(navController.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    }
}
