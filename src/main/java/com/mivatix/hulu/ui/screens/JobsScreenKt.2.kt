package com.mivatix.hulu.ui.screens

import androidx.compose.ui.graphics.Color
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.HotJobPositionCategoryConfigItem
import com.mivatix.hulu.core.jobs.HotJobPositionItem
import com.mivatix.hulu.core.jobs.I18nText
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.PickerNode

private fun fallbackCategories(copy: AppCopy): List<UiJobCategory> {
    return listOf(
        UiJobCategory("business", copy.categoryBusiness, null),
        UiJobCategory("service", copy.categoryService, null),
        UiJobCategory("manufacturing", copy.categoryManufacturing, null),
        UiJobCategory("hotel", copy.categoryHotel, null),
        UiJobCategory("logistics", copy.categoryLogistics, null)
    )
}

private fun toUiCategories(dictionaryItems: List<DictionaryItemResponse>, language: AppLanguage): List<UiJobCategory> {
    return dictionaryItems
        .sortedBy { it.sortOrder }
        .mapNotNull { item ->
            val code = item.code.ifBlank { item.value }
            if (code.isBlank()) return@mapNotNull null
            val label = resolve(item.text, language).ifBlank { item.value }.ifBlank { code }
            UiJobCategory(code, label, item.extra?.assets?.firstOrNull()?.url1x)
        }
}

private fun toCategoryStripUiCategories(items: List<HotJobPositionCategoryConfigItem>, language: AppLanguage): List<UiJobCategory> {
    val languageKey = when (language) {
        AppLanguage.CHINESE -> "zh_CN"
        AppLanguage.ENGLISH -> "en_US"
        AppLanguage.KHMER -> "km_KH"
    }
    return items
        .sortedBy { it.sortOrder }
        .mapNotNull { item ->
            if (!item.isActive) return@mapNotNull null
            val id = item.id.trim()
            if (id.isEmpty()) return@mapNotNull null
            // Label falls back to any non-blank translation, then to the id itself.
            val label = item.nameTranslations[languageKey]
                ?.takeIf { it.isNotBlank() }
                ?: item.nameTranslations.values.firstOrNull { it.isNotBlank() }
                ?: id
            UiJobCategory(
                id = id,
                label = label,
                imageUrl = item.imageUrl
            )
        }
        .distinctBy { it.id }
}

private fun buildJobPositionTagMap(
    jobTypeTree: List<PickerNode>,
    hotJobPositions: List<HotJobPositionItem>
): Map<String, Set<String>> {
    val tagMap = linkedMapOf<String, Set<String>>()

    // Leaf nodes map to themselves, parent nodes to all leaf ids beneath them.
    fun walkJobPositionTags(node: PickerNode) {
        val nodeId = node.id.trim()
        if (nodeId.isNotEmpty()) {
            // A node id seen twice in the tree keeps the entry from the later visit.
            tagMap[nodeId] = if (node.children.isEmpty()) {
                setOf(nodeId)
            } else {
                collectLeafIds(node)
            }
        }
        node.children.forEach(::walkJobPositionTags)
    }

    jobTypeTree.forEach(::walkJobPositionTags)
    hotJobPositions.forEach { position ->
        val id = position.id.trim()
        val collectionIds = position.collectionIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toCollection(linkedSetOf())
        if (id.isNotEmpty() && collectionIds.isNotEmpty()) {
            // Runs after the tree walk, so a hot position's collection ids replace any tree entry
            // with the same trimmed id.
            tagMap[id] = collectionIds
        }
    }
    return tagMap
}

private fun collectLeafIds(node: PickerNode): Set<String> {
    if (node.children.isEmpty()) {
        // Leaf ids are not trimmed here, unlike the map keys; only blank leaves are dropped.
        return if (node.id.isBlank()) emptySet() else setOf(node.id)
    }
    return node.children.fold(linkedSetOf()) { acc, child ->
        acc.addAll(collectLeafIds(child))
        acc
    }
}

private fun resolveJobPositionTags(selectedIds: Set<String>, jobPositionTagMap: Map<String, Set<String>>): Set<String> {
    return selectedIds.fold(linkedSetOf()) { acc, rawId ->
        val id = rawId.trim()
        val resolvedIds = if (id.isEmpty()) {
            emptySet()
        } else {
            // Blank ids resolve to nothing; an id missing from the map, or mapped to an empty set,
            // passes through as itself.
            jobPositionTagMap[id]?.takeIf { it.isNotEmpty() } ?: setOf(id)
        }
        acc.addAll(resolvedIds)
        acc
    }
}

private fun collectLeafCodes(node: DictionaryItemResponse): Set<String> {
    if (node.children.isEmpty()) {
        return if (node.code.isBlank()) emptySet() else setOf(node.code)
    }
    return node.children.fold(linkedSetOf()) { acc, child ->
        acc.addAll(collectLeafCodes(child))
        acc
    }
}

private fun resolve(text: I18nText, language: AppLanguage): String {
    val key = when (language) {
        AppLanguage.CHINESE -> "zh_CN"
        AppLanguage.ENGLISH -> "en_US"
        AppLanguage.KHMER -> "km_KH"
    }
    // Order: translation for the app language, then content, then any non-blank translation, else
    // an empty string.
    return text.translations[key]?.takeIf { it.isNotBlank() }
        ?: text.content.ifBlank { valueFromTranslations(text).orEmpty() }
}

private fun valueFromTranslations(text: I18nText): String? {
    return text.translations.values.firstOrNull { it.isNotBlank() }
}

private fun toCodeLabelMap(dictionaryItems: List<DictionaryItemResponse>, language: AppLanguage): Map<String, String> {
    val map = linkedMapOf<String, String>()

    fun walk(node: DictionaryItemResponse) {
        val key = node.code.trim()
        if (key.isNotEmpty()) {
            val label = resolve(node.text, language).ifBlank { node.value }.ifBlank { key }
            map[key] = label
        }
        node.children.forEach(::walk)
    }

    dictionaryItems.forEach(::walk)
    return map
}

private fun buildJobsSignature(
    languageCode: String,
    selectedCityIds: Set<String>,
    selectedJobTypeIds: Set<String>
): String {
    return buildString {
        append(languageCode)
        append('|')
        // Sorting makes the key independent of set order: language "en" with cities {b, a} and job
        // types {7} gives "en|a,b|7".
        append(selectedCityIds.sorted().joinToString(","))
        append('|')
        append(selectedJobTypeIds.sorted().joinToString(","))
    }
}

/**
 * Each channel is truncated, not rounded: alpha 0.5 becomes 127.
 */
private fun Color.toArgb(): Int = android.graphics.Color.argb(
    (alpha * 255f).toInt(),
    (red * 255f).toInt(),
    (green * 255f).toInt(),
    (blue * 255f).toInt()
)
