/*
 * Wraps the user-message endpoints in three suspend calls that go through ApiClient.request with a
 * parser. The parser turns the response data object into a page, a count or one item. Each call
 * has a fallback for when the parser returns null. The extension functions below do the JSON
 * mapping, and they fill missing fields with defaults instead of throwing.
 */
package com.mivatix.hulu.core.message

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import org.json.JSONObject
import java.net.URLEncoder
import org.json.JSONArray

/**
 * 用户消息：GET /api/v1/messages（分页 + 已读筛选）、POST /api/v1/messages/read-all、
 * POST /api/v1/messages/:id/read。
 * 列表必传 current、pageSize；is_read 可选。
 */
object MessageApi {

    suspend fun listMessages(
        context: Context,
        language: AppLanguage,
        current: Int = 1,
        pageSize: Int = 20,
        isRead: Boolean? = null,
    ): UserMessagePage {
        // Builds the query by hand, leaving out is_read when isRead is null. For example,
        // current=2, pageSize=20 and isRead=false give "current=2&pageSize=20&is_read=false".
        val q = buildString {
            append("current=$current&pageSize=$pageSize")
            if (isRead != null) append("&is_read=$isRead")
        }
        val result = ApiClient.request(
            path = "/api/v1/messages?$q",
            context = context,
            method = "GET",
            language = language,
            parser = ::parseListResponse,
        )
        // If data is not a JSONObject, this returns an empty page with total 0 that echoes the
        // requested current and pageSize.
        return result.data ?: UserMessagePage(emptyList(), 0, current, pageSize)
    }

    private fun parseListResponse(data: Any?): UserMessagePage? =
        (data as? JSONObject)?.toUserMessagePage()

    suspend fun markAllRead(context: Context, language: AppLanguage): MarkAllReadResult {
        val result = ApiClient.request(
            path = "/api/v1/messages/read-all",
            context = context,
            method = "POST",
            body = JSONObject(),
            language = language,
            parser = ::parseMarkAllReadResponse,
        )
        // If the response data is not an object, the result reads as zero messages updated.
        return result.data ?: MarkAllReadResult(0)
    }

    private fun parseMarkAllReadResponse(data: Any?): MarkAllReadResult? =
        (data as? JSONObject)?.toMarkAllReadResult()

    suspend fun markMessageRead(
        context: Context,
        language: AppLanguage,
        messageId: String,
    ): UserMessageItem? {
        // messageId is encoded so that characters such as '/' cannot change the path.
        val result = ApiClient.request(
            path = "/api/v1/messages/${urlEncode(messageId)}/read",
            context = context,
            method = "POST",
            body = JSONObject(),
            language = language,
            parser = ::parseMessageReadResponse,
        )
        // Null means the server's data was not an object, not that the call failed.
        return result.data
    }

    private fun parseMessageReadResponse(data: Any?): UserMessageItem? =
        (data as? JSONObject)?.toUserMessageItem()
}

internal fun JSONObject.toUserMessagePage(): UserMessagePage {
    val listArr = optJSONArray("list")
    val list = listArr.toUserMessageItems()
    // A missing total becomes 0, with no fallback to the list size.
    val total = optInt("total")
    // A missing, zero or negative current becomes 1, and pageSize falls back to 20 the same way.
    val current = optInt("current").takeIf { it > 0 } ?: 1
    val pageSize = optInt("pageSize").takeIf { it > 0 } ?: 20
    return UserMessagePage(list = list, total = total, current = current, pageSize = pageSize)
}

private fun JSONArray?.toUserMessageItems(): List<UserMessageItem> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            // Entries that are not objects are dropped, so the list can be shorter than the JSON
            // array.
            optJSONObject(i)?.toUserMessageItem()?.let { add(it) }
        }
    }
}

internal fun JSONObject.toUserMessageItem(): UserMessageItem {
    // Blank optional fields become null, while required string fields stay empty strings when
    // missing.
    val relatedType = optString("related_type").takeIf { it.isNotBlank() }
    val relatedId = optString("related_id").takeIf { it.isNotBlank() }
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
    // Uses form-style encoding with UTF-8.
    return URLEncoder.encode(value, Charsets.UTF_8.name())
}
