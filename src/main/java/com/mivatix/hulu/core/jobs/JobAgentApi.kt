package com.mivatix.hulu.core.jobs

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import java.util.UUID
import org.json.JSONObject

object JobAgentApi {
    suspend fun chat(
        context: Context,
        language: AppLanguage,
        sessionId: String,
        message: String,
    ): JobAgentChatResponse {
        val body = JSONObject().apply {
            put("session_id", sessionId)
            put("message", message)
        }
        val resp = ApiClient.request(
            path = "/api/v1/job-agent/chat",
            context = context,
            method = "POST",
            jsonBody = body,
            language = language,
        ) { data ->
            (data as? JSONObject)?.toJobAgentChatResponse(defaultSessionId = sessionId)
        }
        // A missing or non-object payload is read as "need_more_info" under the caller's session
        // id, so the chat stays open instead of throwing.
        return resp.data ?: JobAgentChatResponse(sessionId = sessionId, status = "need_more_info", content = null, matches = null)
    }

    suspend fun getTask(
        context: Context,
        language: AppLanguage,
        taskId: String,
    ): JobAgentTaskResponse {
        val resp = ApiClient.request(
            path = "/api/v1/job-agent/tasks/${taskId.urlEncodeForAgent()}",
            context = context,
            method = "GET",
            language = language,
        ) { data ->
            (data as? JSONObject)?.toJobAgentTaskResponse(defaultTaskId = taskId, defaultLanguage = language)
        }
        // Without a usable payload the task is reported as "failed" with no queries, so pollers
        // can stop.
        return resp.data ?: JobAgentTaskResponse(
            taskId = taskId,
            status = "failed",
            inputLanguage = "failed",
            inputLocation = null,
            queries = emptyList(),
        )
    }

    suspend fun getMyProfile(
        context: Context,
        language: AppLanguage,
    ): JobAgentProfileSnapshot? {
        val resp = ApiClient.request(
            path = "/api/v1/job-agent/profile/me",
            context = context,
            method = "GET",
            language = language,
        ) { data ->
            (data as? JSONObject)?.toJobAgentProfileSnapshot()
        }
        // Null when the payload is absent or not a JSON object.
        return resp.data
    }

    suspend fun getSessionMessages(
        context: Context,
        language: AppLanguage,
        sessionId: String,
        limit: Int = 20,
    ): List<JobAgentSessionMessage> {
        val resp = ApiClient.request(
            path = "/api/v1/job-agent/sessions/${sessionId.urlEncodeForAgent()}/messages?limit=$limit",
            context = context,
            method = "GET",
            language = language,
        ) { data ->
            (data as? JSONObject)?.toJobAgentSessionMessages()
        }
        // An empty list here means either no messages or an unusable response; callers cannot tell
        // which.
        return resp.data ?: emptyList()
    }

    /**
     * Dashes are stripped, leaving 32 hex characters, e.g. "3f2a...9c" rather than the
     * 36-character dashed form.
     */
    fun newSessionId(): String = UUID.randomUUID().toString().replace("-", "")
}
