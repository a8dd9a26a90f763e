package com.mivatix.hulu.core.message

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import org.json.JSONObject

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
        val q = buildString {
            append("current=$current&pageSize=$pageSize")
            // Leaving is_read out when null means no read filter; a Boolean renders as true or
            // false.
            if (isRead != null) append("&is_read=$isRead")
        }
        val result = ApiClient.request(
            path = "/api/v1/messages?$q",
            context = context,
            method = "GET",
            language = language,
            parseData = ::parseListResponse,
        )
        // A missing or non-object data still yields an empty page that echoes the requested
        // current and pageSize, so callers never get null here.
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
            parseData = ::parseMarkAllReadResponse,
        )
        // A missing count is reported as 0 rather than an error.
        return result.data ?: MarkAllReadResult(0)
    }

    private fun parseMarkAllReadResponse(data: Any?): MarkAllReadResult? =
        (data as? JSONObject)?.toMarkAllReadResult()

    suspend fun markMessageRead(
        context: Context,
        language: AppLanguage,
        messageId: String,
    ): UserMessageItem? {
        // The id is encoded so characters such as a slash cannot change the path.
        val result = ApiClient.request(
            path = "/api/v1/messages/${urlEncode(messageId)}/read",
            context = context,
            method = "POST",
            body = JSONObject(),
            language = language,
            parseData = ::parseMessageReadResponse,
        )
        // This is null when data is missing or not an object, so callers must handle null.
        return result.data
    }

    private fun parseMessageReadResponse(data: Any?): UserMessageItem? =
        (data as? JSONObject)?.toUserMessageItem()
}
