@file:JvmName("MessageApiKt")

package com.mivatix.hulu.core.message

import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toUserMessagePage(): UserMessagePage {
    val listArr = optJSONArray("list")
    val list = listArr.toUserMessageItems()
    val total = optInt("total")
    // A missing or zero current or pageSize falls back to 1 and 20, the same defaults listMessages
    // uses.
    val current = optInt("current").takeIf { it > 0 } ?: 1
    val pageSize = optInt("pageSize").takeIf { it > 0 } ?: 20
    return UserMessagePage(list = list, total = total, current = current, pageSize = pageSize)
}

/**
 * A missing list gives an empty list, and entries that are not objects are skipped.
 */
private fun JSONArray?.toUserMessageItems(): List<UserMessageItem> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            (optJSONObject(i))?.toUserMessageItem()?.let { add(it) }
        }
    }
}

internal fun JSONObject.toUserMessageItem(): UserMessageItem {
    // Blank and missing values both become null, so they read the same as absent.
    val relatedType = optString("related_type").takeIf { it.isNotBlank() }
    val relatedId = optString("related_id").takeIf { it.isNotBlank() }
    // Missing string fields become empty strings, and a missing is_read becomes false.
    return UserMessageItem(
        id = optString("id"),
        userId = optString("user_id"),
        messageType = optString("message_type"),
        title = optString("title"),
        content = optString("content"),
        relatedType = relatedType,
        relatedId = relatedId,
        isRead = optBoolean("is_read"),
        readAt = optString("read_at").takeIf { it.isNotBlank() },
        createdAt = optString("created_at"),
        updatedAt = optString("updated_at"),
    )
}

internal fun JSONObject.toMarkAllReadResult(): MarkAllReadResult =
    MarkAllReadResult(updatedCount = optInt("updated_count"))

internal fun urlEncode(value: String): String {
    return URLEncoder.encode(value, Charsets.UTF_8.name())
}
