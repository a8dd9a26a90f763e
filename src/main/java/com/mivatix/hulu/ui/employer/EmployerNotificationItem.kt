/*
 * Holds the display fields of one employer notification, including whether it is unread.
 */
package com.mivatix.hulu.ui.employer

data class EmployerNotificationItem(
    val id: String,
    val title: String,
    val description: String,
    val timeLabel: String,
    val unread: Boolean
)
