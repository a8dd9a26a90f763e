/*
 * Maps every item to a null content type, ignoring the item.
 */
package com.mivatix.hulu.ui.employer

private object DefaultContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
