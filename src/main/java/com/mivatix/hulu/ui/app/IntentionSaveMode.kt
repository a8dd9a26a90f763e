package com.mivatix.hulu.ui.app

/**
 * Picks between creating a new record and updating an existing one.
 */
private enum class IntentionSaveMode {
    Create,
    Update,
}
