/*
 * Holds saved city and job type id sets and a localChanged flag; the defaults mean nothing is
 * selected.
 */
package com.mivatix.hulu.ui.app

internal data class PersistedIntentionSelection(
    val cityIds: Set<String> = emptySet(),
    val jobTypeIds: Set<String> = emptySet(),
    val localChanged: Boolean = false
) {
    /**
     * This ignores localChanged, so it is true if either set holds at least one id.
     */
    fun hasSelection(): Boolean = cityIds.isNotEmpty() || jobTypeIds.isNotEmpty()
}
