/*
 * The root of a location tree for one country, with its maximum depth and top-level items.
 */
package com.mivatix.hulu.core.jobs

data class LocationTreeResponse(
    val countryCode: String?,
    val countryName: String?,
    val maxDepth: Int,
    val items: List<LocationTreeItemResponse>
)
