package com.mivatix.hulu.core.jobs

/**
 * A place's coordinates; both are present, since callers build it only when both were read.
 */
data class GooglePlaceLatLng(
    val latitude: Double,
    val longitude: Double,
)
