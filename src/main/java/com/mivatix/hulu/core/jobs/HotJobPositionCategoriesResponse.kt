/*
 * Wraps a list of hot job position items as one response value.
 */
package com.mivatix.hulu.core.jobs

data class HotJobPositionCategoriesResponse(
    val items: List<HotJobPositionItem>
)
