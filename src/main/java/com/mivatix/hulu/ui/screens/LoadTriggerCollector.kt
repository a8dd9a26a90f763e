/*
 * Passes only true values downstream, so a false emission triggers nothing.
 */
package com.mivatix.hulu.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class LoadTriggerCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
