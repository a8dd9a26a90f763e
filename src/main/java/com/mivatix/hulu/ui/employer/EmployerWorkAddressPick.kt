/*
 * Holds one picked work address: display text, city code, and optional place id and coordinates.
 */
package com.mivatix.hulu.ui.employer

data class EmployerWorkAddressPick(
    val displayLine: String,
    val cityCode: String,
    val placeId: String?,
    val latitude: Double?,
    val longitude: Double?,
)
