package com.mivatix.hulu.ui.navigation

/** Profile-record segment; unknown routes fall back to CHATTED. */
enum class ProfileRecordTab(val route: String) {
    CHATTED("chatted"),
    VIEWED("viewed"),
    SAVED("saved");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Saved" also yields CHATTED.
         */
        fun fromRoute(route: String?): ProfileRecordTab =
            entries.firstOrNull { it.route == route } ?: CHATTED
    }
}
