/*
 * Bottom-navigation roots, each paired with its route string.
 */
package com.mivatix.hulu.ui.navigation

/** Four bottom-nav roots. */
enum class RootTab(val route: String) {
    JOBS("jobs"),
    AI("ai"),
    MESSAGES("messages"),
    PROFILE("profile"),
}
