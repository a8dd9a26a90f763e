/*
 * Holds one job position entry: name translations, level, sort order, optional parent group id
 * with its name map, collection ids, optional image and active flag.
 */
package com.mivatix.hulu.core.jobs

data class HotJobPositionItem(
    val id: String,
    val nameTranslations: Map<String, String>,
    val level: Int,
    val sortOrder: Int,
    val parentGroupId: String?,
    val parentGroupName: Map<String, String>,
    val collectionIds: List<String>,
    val imageUrl: String?,
    val isActive: Boolean
)
