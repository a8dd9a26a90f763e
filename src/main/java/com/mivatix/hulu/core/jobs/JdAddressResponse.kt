/*
 * Holds an address whose text, source, structured form and verified flag may each be null.
 */
package com.mivatix.hulu.core.jobs

data class JdAddressResponse(
    val text: String?,
    val source: String?,
    val structured: JdAddressStructured?,
    val isVerified: Boolean?
)
