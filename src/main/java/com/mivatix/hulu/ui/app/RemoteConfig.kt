/*
 * Holds the app config in Compose state, with a JSON copy in appPrefs. cachedRemoteConfig turns
 * the saved JSON back into data. loadRemoteConfig replaces the state and the copy together after a
 * fetch, so both read and write the same key and format.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.config.RemoteConfigApi
import com.mivatix.hulu.core.config.RemoteConfigData
import com.mivatix.hulu.core.config.toJson
import com.mivatix.hulu.core.config.toRemoteConfigData
import org.json.JSONObject

/**
 * A config with no values: the result when nothing is cached or the cached JSON can't be parsed.
 */
fun emptyRemoteConfig() = RemoteConfigData(null, emptyList())

/** The config cached in appPrefs under "remote_config", else the empty one. */
internal fun cachedRemoteConfig(appPrefs: SharedPreferences): RemoteConfigData =
    appPrefs.getString("remote_config", null)
        ?.let { runCatching { JSONObject(it).toRemoteConfigData() }.getOrNull() }
        ?: emptyRemoteConfig()

/**
 * Fetches the app config and caches it in appPrefs under "remote_config". A failed fetch keeps the
 * config already shown.
 */
internal suspend fun loadRemoteConfig(
    context: Context,
    language: AppLanguage,
    appPrefs: SharedPreferences,
    remoteConfig: MutableState<RemoteConfigData>,
    hasRequestedRemoteConfig: MutableState<Boolean>,
    isRemoteConfigLoading: MutableState<Boolean>,
) {
    // Set first and never reset here, so a caller can tell a load that started from one never
    // asked for. The loading flag is cleared even after a failed fetch, because runCatching
    // swallows the error.
    hasRequestedRemoteConfig.value = true
    isRemoteConfigLoading.value = true
    runCatching { RemoteConfigApi.getAppConfig(context, language) }.onSuccess {
        remoteConfig.value = it
        appPrefs.edit().putString("remote_config", it.toJson().toString()).apply()
    }
    isRemoteConfigLoading.value = false
}
