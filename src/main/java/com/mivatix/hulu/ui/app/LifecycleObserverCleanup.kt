/*
 * Compose disposal result that removes a lifecycle observer from its owner's lifecycle, so the
 * observer stops getting events once the effect is disposed.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverCleanup(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
