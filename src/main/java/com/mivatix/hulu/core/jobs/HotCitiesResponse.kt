/*
 * Holds a hot-cities reply with an optional country code and name, plus its city items.
 */
package com.mivatix.hulu.core.jobs

data class HotCitiesResponse(
    val countryCode: String?,
    val countryName: String?,
    val items: List<HotCityItemResponse>,
)
