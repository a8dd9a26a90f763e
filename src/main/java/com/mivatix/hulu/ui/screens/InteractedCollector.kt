/*
 * Records that the user has interacted with the list in shared Compose state whenever the flow
 * emits.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class InteractedCollector(
    private val hasInteractedWithList: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Sets true even when the emitted value is false.
        hasInteractedWithList.value = true
    }
}
