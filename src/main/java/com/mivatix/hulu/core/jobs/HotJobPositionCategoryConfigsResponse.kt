/*
 * Wraps a list of category config items as one response value.
 */
package com.mivatix.hulu.core.jobs

data class HotJobPositionCategoryConfigsResponse(
    val items: List<HotJobPositionCategoryConfigItem>
)
