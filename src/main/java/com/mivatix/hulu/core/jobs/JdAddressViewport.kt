/*
 * Holds four nullable Double edges: east, west, north and south.
 */
package com.mivatix.hulu.core.jobs

data class JdAddressViewport(
    val east: Double?,
    val west: Double?,
    val north: Double?,
    val south: Double?,
)
