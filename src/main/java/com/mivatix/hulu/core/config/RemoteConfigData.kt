/*
 * Holds the app config and converts it both ways under the backend's field names, so one parser
 * reads network payloads and cached copies alike.
 */
package com.mivatix.hulu.core.config

import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend's app config, as far as the app reads it: the Telegram group link of the Profile tab
 * and the web pages listed in settings (titles in the requested language).
 */
data class RemoteConfigData(
    val telegramGroupLink: String?,
    val links: List<RemoteConfigLink>,
)

data class RemoteConfigLink(
    val title: String,
    val url: String,
)

/** The same shape the backend sends, so a cached copy reads back through [toRemoteConfigData]. */
fun RemoteConfigData.toJson(): JSONObject = JSONObject()
    .put("telegram_group_link", telegramGroupLink)
    .put("links", JSONArray(links.map { JSONObject().put("title", it.title).put("url", it.url) }))

/** Links without a url are dropped; a blank group link reads as none. */
fun JSONObject.toRemoteConfigData(): RemoteConfigData {
    val links = optJSONArray("links")
    // toJson leaves a null group link out, since put with null removes the key. isNull is true for
    // a missing key, so the link reads back as null.
    return RemoteConfigData(
        telegramGroupLink = if (isNull("telegram_group_link")) null else optString("telegram_group_link").ifBlank { null },
        links = (0 until (links?.length() ?: 0)).mapNotNull { index ->
            val link = links?.optJSONObject(index) ?: return@mapNotNull null
            // Entries that are not objects or have a blank url are skipped, and a blank title
            // falls back to the url.
            val url = link.optString("url").ifBlank { return@mapNotNull null }
            RemoteConfigLink(title = link.optString("title").ifBlank { url }, url = url)
        },
    )
}
