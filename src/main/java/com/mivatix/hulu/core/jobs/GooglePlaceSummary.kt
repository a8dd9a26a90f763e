/*
 * Holds a place's id, name, address and optional coordinates.
 */
package com.mivatix.hulu.core.jobs

data class GooglePlaceSummary(
    val placeId: String,
    val name: String,
    val address: String,
    val latitude: Double?,
    val longitude: Double?,
)
