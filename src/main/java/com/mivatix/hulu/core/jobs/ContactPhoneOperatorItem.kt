/*
 * Pairs a required phone number with an optional icon URL.
 */
package com.mivatix.hulu.core.jobs

data class ContactPhoneOperatorItem(
    val operatorIconUrl: String?,
    val phoneNumber: String,
)
