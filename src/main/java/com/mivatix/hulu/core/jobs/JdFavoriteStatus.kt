/*
 * Wraps a single non-null flag for whether an item is favorited.
 */
package com.mivatix.hulu.core.jobs

data class JdFavoriteStatus(val isFavorited: Boolean)
