/*
 * Pairs a base content string with a map of translations keyed by string.
 */
package com.mivatix.hulu.core.jobs

data class I18nText(
    val content: String,
    val translations: Map<String, String>
)
