/*
 * Lists the three sizes a tag can be drawn in: small, medium and large.
 */
package com.mivatix.hulu.ui.components

enum class AppTagSize {
    Small,
    Medium,
    Large,
}
