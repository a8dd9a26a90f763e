/*
 * Wraps a dictionary item's asset list; DictionaryItemResponse holds it nullable.
 */
package com.mivatix.hulu.core.jobs

data class DictionaryItemExtra(
    val assets: List<DictionaryItemAsset>,
)
