/*
 * Walks a picker tree on each update, mapping node ids to the chain of labels from the root down
 * to that node, then swaps the finished map in. Lookups trim the code and pick each label's text
 * for the requested language; before any update they return empty.
 */
package com.mivatix.hulu.core.jobs

import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.PickerNode

/**
 * Caches localized label paths of location picker nodes, keyed by location code.
 */
object JobLocationLabelCache {
    private data class LocalizedLabel(
        val content: String,
        val translations: Map<String, String>,
    ) {
        /**
         * Fallback order: the locale key for the language, then the language's own code, then the
         * plain label, then any non-blank translation, else an empty string.
         */
        fun resolveFor(language: AppLanguage): String {
            val localizedKey = when (language) {
                AppLanguage.CHINESE -> "zh_CN"
                AppLanguage.ENGLISH -> "en_US"
                AppLanguage.KHMER -> "km_KH"
            }
            val direct = translations[localizedKey]
            if (!direct.isNullOrBlank()) return direct
            translations[language.code]?.takeIf { it.isNotBlank() }?.let { return it }
            if (content.isNotBlank()) return content
            return translations.values.firstOrNull { it.isNotBlank() }.orEmpty()
        }
    }

    /**
     * Only ever replaced with a freshly built map and never mutated, so readers see either the old
     * map or the new one.
     */
    @Volatile
    private var pathMap: Map<String, List<LocalizedLabel>> = emptyMap()

    fun update(nodes: List<PickerNode>) {
        val map = linkedMapOf<String, List<LocalizedLabel>>()
        nodes.forEach { node -> map.visit(node, emptyList()) }
        pathMap = map
    }

    fun resolvePath(code: String?, language: AppLanguage): List<String> {
        val normalized = code?.trim().orEmpty()
        if (normalized.isEmpty()) return emptyList()
        return buildList {
            pathMap[normalized].orEmpty().forEach { part ->
                val resolved = part.resolveFor(language)
                if (resolved.isNotBlank()) add(resolved)
            }
        }
    }

    fun resolveLabel(code: String?, language: AppLanguage): String? {
        // Returns null when nothing resolves; a two-level path such as country then city joins as
        // "country · city".
        return resolvePath(code, language).takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    private fun MutableMap<String, List<LocalizedLabel>>.visit(
        node: PickerNode,
        parentPath: List<LocalizedLabel>,
    ) {
        val id = node.id.trim()
        val label = node.label.trim()
        val translations = node.translations
            .filterValues { it.isNotBlank() }
            .takeIf { it.isNotEmpty() }
            .orEmpty()
        // Ids starting with "__" are synthetic nodes that add nothing to the path
        val currentPath = if (id.startsWith("__")) {
            parentPath
        } else {
            // A node with neither a label nor translations passes its parent path unchanged to its
            // children.
            if (label.isEmpty() && translations.isEmpty()) {
                parentPath
            } else {
                parentPath + LocalizedLabel(label, translations)
            }
        }
        // A repeated id overwrites the earlier entry, and ids with no labelled ancestor are not
        // stored.
        if (!id.startsWith("__") && id.isNotEmpty() && currentPath.isNotEmpty()) {
            put(id, currentPath)
        }
        node.children.forEach { child ->
            visit(child, currentPath)
        }
    }
}
