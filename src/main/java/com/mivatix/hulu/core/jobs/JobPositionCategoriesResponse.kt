/*
 * Wraps the returned category groups along with their reported maximum depth.
 */
package com.mivatix.hulu.core.jobs

data class JobPositionCategoriesResponse(
    val maxDepth: Int,
    val items: List<JobPositionCategoryGroup>,
)
