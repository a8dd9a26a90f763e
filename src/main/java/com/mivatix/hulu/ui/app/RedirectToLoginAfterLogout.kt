/*
 * Navigates to login only when an authenticated session has just ended, keeping the previous auth
 * state in hadAuthenticatedSession so that later calls do not navigate again.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.mivatix.hulu.core.auth.AuthSession

/** Navigates back to login after logout clears an authenticated session. */
internal fun redirectToLoginAfterLogout(
    navController: NavHostController,
    showLogoutConfirm: MutableState<Boolean>,
    authSession: MutableState<AuthSession>,
    hadAuthenticatedSession: MutableState<Boolean>,
) {
    // A logout also waits until the confirm dialog is closed.
    val loggedOut = !showLogoutConfirm.value &&
        !authSession.value.isAuthenticated &&
        hadAuthenticatedSession.value
    if (loggedOut) {
        navController.navigate("login") {
            // Removes the whole graph, start destination included, so back cannot return to
            // signed-in screens.
            popUpTo(navController.graph.id) {
                inclusive = true
            }
        }
    }

    // Recorded after the check so that the next call compares against this state.
    hadAuthenticatedSession.value = authSession.value.isAuthenticated
}
