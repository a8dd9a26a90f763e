/*
 * Passes a lifecycle owner's start, resume, pause, stop and destroy events to a MapView, so the
 * map follows its host screen. It must be added to a lifecycle and later removed, as
 * EmployerMapViewDisposable does.
 */
package com.mivatix.hulu.ui.employer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.maps.MapView

internal class EmployerMapViewObserver(
    private val mapView: MapView,
) : DefaultLifecycleObserver {
    /**
     * Create is not passed on to the MapView; only the default no-op runs.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        mapView.onStart()
    }

    override fun onResume(owner: LifecycleOwner) {
        mapView.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        mapView.onPause()
    }

    override fun onStop(owner: LifecycleOwner) {
        mapView.onStop()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        mapView.onDestroy()
    }
}
