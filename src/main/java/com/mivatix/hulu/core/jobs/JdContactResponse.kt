/*
 * Holds contact details; contactPhoneOperatorItems is non-null and defaults to an empty list.
 */
package com.mivatix.hulu.core.jobs

data class JdContactResponse(
    val contactName: String?,
    val contactPhone: String?,
    val contactTelegram: String?,
    val contactPhoneOperatorItems: List<ContactPhoneOperatorItem> = emptyList(),
)
