/*
 * Holds three integer tallies: contacted, viewed and favorited counts.
 */
package com.mivatix.hulu.core.jobs

data class JdInteractionCounts(
    val contactedCount: Int,
    val viewedCount: Int,
    val favoritedCount: Int
)
