/*
 * Pairs a list of JdResponse items with a nullable cursor string.
 */
package com.mivatix.hulu.core.jobs

data class JdListData(
    val list: List<JdResponse>,
    val nextCursor: String?
)
