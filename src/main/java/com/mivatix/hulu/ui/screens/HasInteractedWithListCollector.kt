/*
 * Sets the held Compose state to true on every emission, whatever the emitted value, even false.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.runtime.MutableState

internal class HasInteractedWithListCollector(
    private val hasInteractedWithList: MutableState<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        hasInteractedWithList.value = true
    }
}
