/*
 * One node of a recursive location tree, nesting its children and naming its parent by code.
 */
package com.mivatix.hulu.core.jobs

data class LocationTreeItemResponse(
    val code: String,
    val text: I18nText,
    val parentCode: String?,
    val level: Int,
    val children: List<LocationTreeItemResponse>,
    val placeId: String? = null
)
