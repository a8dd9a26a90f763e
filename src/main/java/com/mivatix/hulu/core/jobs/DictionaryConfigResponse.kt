/*
 * Bundles four lists of nested dictionary items with a string-keyed map of depth limits.
 */
package com.mivatix.hulu.core.jobs

data class DictionaryConfigResponse(
    val maxDepth: Map<String, Int>,
    val jobPosition: List<DictionaryItemResponse>,
    val industry: List<DictionaryItemResponse>,
    val jobLocation: List<DictionaryItemResponse>,
    val jdComplaintType: List<DictionaryItemResponse>,
)
