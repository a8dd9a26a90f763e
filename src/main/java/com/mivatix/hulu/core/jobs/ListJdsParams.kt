/*
 * Bundles optional keyword, location, tag and paging inputs, each null by default.
 */
package com.mivatix.hulu.core.jobs

data class ListJdsParams(
    val keyword: String? = null,
    val locations: String? = null,
    val jobPositionTags: String? = null,
    val cursor: String? = null,
    val limit: Int? = null
)
