/*
 * Function object that ignores its item and always returns null.
 */
package com.mivatix.hulu.ui.employer

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
