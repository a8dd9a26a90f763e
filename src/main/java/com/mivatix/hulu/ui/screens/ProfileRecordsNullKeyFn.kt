package com.mivatix.hulu.ui.screens

/**
 * Returns null for every item, whatever its value.
 */
object ProfileRecordsNullKeyFn : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
