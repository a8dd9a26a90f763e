/*
 * Pairs a list of interaction records with a nullable cursor string.
 */
package com.mivatix.hulu.core.jobs

data class JdInteractionListData(
    val list: List<JdInteractionRecord>,
    val nextCursor: String?
)
