/*
 * Describes one category config: name translations, optional image, linked collection ids, sort
 * order and active flag.
 */
package com.mivatix.hulu.core.jobs

data class HotJobPositionCategoryConfigItem(
    val id: String,
    val nameTranslations: Map<String, String>,
    val imageUrl: String?,
    val collectionIds: List<String>,
    val sortOrder: Int,
    val isActive: Boolean
)
