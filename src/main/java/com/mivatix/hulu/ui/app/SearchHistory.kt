/*
 * Keeps recent search terms as one JSON array string in the app preferences. loadSearchHistory
 * reads it once into a list. addSearchHistory changes the caller's live list, then writes the
 * whole list back.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray

/** The app preferences file: the search history and the other keys clearAppState removes. */
const val APP_PREFS_NAME = "mivatix_app_prefs"

/** The saved search terms, newest first; a value that can't be read gives an empty history. */
internal fun loadSearchHistory(context: Context): List<String> {
    val saved = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE).getString("search_history", null)
        ?: return emptyList()
    return runCatching { JSONArray(saved).let { terms -> List(terms.length()) { terms.getString(it) } } }
        .getOrDefault(emptyList())
}

/** Puts the term first in the history (once) and saves the history in the app preferences. */
internal fun addSearchHistory(context: Context, searchHistory: SnapshotStateList<String>, term: String) {
    // Removing first moves a repeated term to the front instead of listing it twice: [b, a] plus a
    // gives [a, b].
    searchHistory.remove(term)
    searchHistory.add(0, term)
    context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putString("search_history", JSONArray(searchHistory.toList()).toString())
        .apply()
}
