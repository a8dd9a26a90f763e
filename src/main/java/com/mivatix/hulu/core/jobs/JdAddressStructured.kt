/*
 * Holds one address: nullable text parts, Double coordinates, a partial-match flag and a nested
 * JdAddressViewport.
 */
package com.mivatix.hulu.core.jobs

/**
 * No field has a default, so every constructor call must pass each one, null included.
 */
data class JdAddressStructured(
    val name: String?,
    val route: String?,
    val detail: String?,
    val country: String?,
    val premise: String?,
    val latitude: Double?,
    val locality: String?,
    val placeId: String?,
    val rawData: String?,
    val vicinity: String?,
    val viewport: JdAddressViewport?,
    val longitude: Double?,
    val geocodedAt: String?,
    val postalCode: String?,
    val sublocality: String?,
    val neighborhood: String?,
    val locationType: String?,
    val partialMatch: Boolean?,
    val streetNumber: String?,
    val formattedAddress: String?,
    val administrativeAreaLevel1: String?,
    val administrativeAreaLevel2: String?,
)
