/*
 * Builds JSON feedback bodies and posts them to the feedbacks endpoint through ApiClient, passing
 * along the caller's context and language. Both methods use the same path and method. They differ
 * only in the fields they send: a plain general entry, or a complaint aimed at one jd.
 */
package com.mivatix.hulu.core.feedback

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import org.json.JSONObject

object FeedbackApi {
    suspend fun submitGeneralFeedback(
        context: Context,
        language: AppLanguage,
        content: String,
    ) {
        val feedback = JSONObject()
            .put("category", "general")
            .put("content", content)

        // The trailing lambda is empty, so nothing from the response is read here.
        ApiClient.request(
            path = "/api/v1/feedbacks",
            context = context,
            method = "POST",
            body = feedback,
            language = language,
        ) { }
    }

    suspend fun submitJdComplaint(
        context: Context,
        language: AppLanguage,
        jdId: String,
        complaintTypeCode: String,
        content: String,
    ) {
        // target_type is fixed to "jd", so target_id carries jdId, and complaintTypeCode is sent
        // as given.
        val feedback = JSONObject()
            .put("category", "jd_complaint")
            .put("content", content)
            .put("target_type", "jd")
            .put("target_id", jdId)
            .put("complaint_type_code", complaintTypeCode)

        ApiClient.request(
            path = "/api/v1/feedbacks",
            context = context,
            method = "POST",
            body = feedback,
            language = language,
        ) { }
    }
}
