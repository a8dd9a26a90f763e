/*
 * When the owning Compose DisposableEffect ends, it removes the map observer from the lifecycle,
 * so lifecycle events stop reaching the MapView.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

internal class EmployerMapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: EmployerMapViewObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
