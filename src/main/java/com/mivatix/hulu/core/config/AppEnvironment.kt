/*
 * Maps the settings string to an environment; rawValue is that same string, which the root passes
 * to analytics.
 */
package com.mivatix.hulu.core.config

enum class AppEnvironment(val rawValue: String) {
    DEVELOPMENT("development"),
    PRODUCTION("production");

    companion object {
        /**
         * An unknown or blank value is DEVELOPMENT, so nothing counts as production by accident.
         */
        fun from(raw: String): AppEnvironment = entries.firstOrNull { it.rawValue == raw } ?: DEVELOPMENT
    }
}
