/*
 * Recursive node whose children list nests further items; an empty list marks a leaf.
 */
package com.mivatix.hulu.core.jobs

data class DictionaryItemResponse(
    val code: String,
    val value: String,
    val text: I18nText,
    val parentId: String?,
    val sortOrder: Int,
    val extra: DictionaryItemExtra?,
    val children: List<DictionaryItemResponse>,
)
