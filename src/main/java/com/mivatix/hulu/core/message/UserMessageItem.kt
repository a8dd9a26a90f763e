package com.mivatix.hulu.core.message

/**
 * 用户站内消息列表项。
 * @param relatedType 可选
 * @param relatedId 可选
 */
data class UserMessageItem(
    val id: String,
    val userId: String,
    val messageType: String,
    val title: String,
    val content: String,
    val relatedType: String?,
    val relatedId: String?,
    val isRead: Boolean,
    val readAt: String?,
    val createdAt: String,
    val updatedAt: String,
)
