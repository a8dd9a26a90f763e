/*
 * Gives each of the three interaction kinds its own lowercase path string.
 */
package com.mivatix.hulu.core.jobs

enum class JdInteractionType(val path: String) {
    CONTACTED("contacted"),
    VIEWED("viewed"),
    FAVORITED("favorited")
}
