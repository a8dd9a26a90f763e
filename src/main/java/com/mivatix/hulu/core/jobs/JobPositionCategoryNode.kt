/*
 * Category node with translated names, a sort order and dictionary-item children.
 */
package com.mivatix.hulu.core.jobs

data class JobPositionCategoryNode(
    val id: String,
    val nameTranslations: Map<String, String>,
    val sortOrder: Int,
    val children: List<DictionaryItemResponse>,
)
