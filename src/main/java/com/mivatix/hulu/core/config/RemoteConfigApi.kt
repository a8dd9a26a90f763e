/*
 * Fetches the backend's app config for a language and parses it with toRemoteConfigData. A payload
 * that is absent or not a JSON object yields a config with no group link and no links.
 */
package com.mivatix.hulu.core.config

import android.content.Context
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.app.AppLanguage
import org.json.JSONObject

object RemoteConfigApi {
    /**
     * Calls GET `/api/v1/app-config`. A missing payload reads as an empty config.
     */
    suspend fun getAppConfig(
        context: Context,
        language: AppLanguage,
    ): RemoteConfigData {
        return ApiClient.request(
            path = "/api/v1/app-config",
            context = context,
            method = "GET",
            language = language,
            parser = { data ->
                (data as? JSONObject)?.toRemoteConfigData()
            },
        ).data ?: RemoteConfigData(null, emptyList())
    }
}
