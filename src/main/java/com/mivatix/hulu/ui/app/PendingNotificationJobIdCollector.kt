/*
 * Flow collector that writes each emitted notification job id into Compose state, so a newer id
 * replaces any id still pending.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PendingNotificationJobIdCollector(
    private val pendingNotificationJobId: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        pendingNotificationJobId.value = value
    }
}
