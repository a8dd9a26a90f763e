/*
 * A single shared instance, usable wherever an (Any?) -> Any? function is expected.
 */
package com.mivatix.hulu.ui.screens

/**
 * Returns null for every item, whatever its value.
 */
object ProfileRecordsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
