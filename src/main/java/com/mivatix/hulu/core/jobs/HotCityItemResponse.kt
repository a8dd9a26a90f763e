/*
 * Holds one city entry: code, localized text, optional parent code, level, and a placeId that
 * defaults to null.
 */
package com.mivatix.hulu.core.jobs

data class HotCityItemResponse(
    val code: String,
    val text: I18nText,
    val parentCode: String?,
    val level: Int,
    val placeId: String? = null
)
