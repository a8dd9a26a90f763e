/*
 * Two-valued mode marking an intention save as create or update.
 */
package com.mivatix.hulu.ui.app

internal enum class IntentionSaveMode {
    Create,
    Update,
}
