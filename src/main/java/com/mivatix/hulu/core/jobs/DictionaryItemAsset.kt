/*
 * One typed asset with two optional URLs, each possibly null.
 */
package com.mivatix.hulu.core.jobs

data class DictionaryItemAsset(
    val type: String,
    val url1x: String?,
    val url2x: String?,
)
