/*
 * Colors the hosting Activity's status and navigation bars and chooses dark or light icons for
 * each. The navigation bar takes the status bar's color and icon choice unless separate values are
 * passed.
 */
package com.mivatix.hulu.ui.theme

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun ApplySystemBars(
    statusBarColor: Color,
    darkStatusBarIcons: Boolean,
    navigationBarColor: Color = statusBarColor,
    darkNavigationBarIcons: Boolean = darkStatusBarIcons,
) {
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the window keeps following the latest
    // arguments.
    SideEffect {
        // If the view's context is not an Activity, nothing is applied.
        val activity = view.context as? Activity ?: return@SideEffect
        activity.window.statusBarColor = statusBarColor.toArgb()
        activity.window.navigationBarColor = navigationBarColor.toArgb()
        WindowCompat.getInsetsController(activity.window, view).apply {
            // A true value makes the bar "light", which means its icons are drawn dark.
            isAppearanceLightStatusBars = darkStatusBarIcons
            isAppearanceLightNavigationBars = darkNavigationBarIcons
        }
    }
}
