/*
 * Forwards only true values to a downstream collector and drops every false emission.
 */
package com.mivatix.hulu.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class InteractionTrueCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
