/*
 * Top-level category group with translated names, a sort order and child nodes.
 */
package com.mivatix.hulu.core.jobs

data class JobPositionCategoryGroup(
    val id: String,
    val groupNameTranslations: Map<String, String>,
    val sortOrder: Int,
    val children: List<JobPositionCategoryNode>,
)
