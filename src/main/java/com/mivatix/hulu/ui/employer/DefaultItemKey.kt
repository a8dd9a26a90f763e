package com.mivatix.hulu.ui.employer

/** Default per-item lambda that yields no value for any item. */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores the item; every instance use shares this single object.
     */
    override fun invoke(item: Any?): Any? = null
}
