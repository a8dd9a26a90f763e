/*
 * One process-wide stream: any thread calls notifyInvalidSession, and the app root collects
 * events.
 */
package com.mivatix.hulu.core.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tells the app shell that the backend refused the saved session.
 */
object AuthInvalidationBus {
    /**
     * There is no replay, so an emit with no collector is lost; one unread event can wait in the
     * buffer.
     */
    private val invalidSessions = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val events: SharedFlow<Unit> = invalidSessions.asSharedFlow()

    /** Non-suspending and thread-safe: called from the network thread. */
    fun notifyInvalidSession() {
        invalidSessions.tryEmit(Unit)
    }
}
