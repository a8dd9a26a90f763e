package com.mivatix.hulu.core.analytics

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * One-shot install referrer capture for Play Store.
 * The utm_* parameters of the referrer are reported together with the resolved promo network.
 */
object InstallReferrerReporter {
    private const val PREFS_NAME = "mivatix_install_referrer"
    private const val KEY_REPORTED = "install_referrer_reported_v1"

    fun reportIfNeeded(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Once a report has been recorded, no referrer connection is opened again.
        if (prefs.getBoolean(KEY_REPORTED, false)) return

        val client = InstallReferrerClient.newBuilder(appContext).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    runCatching { client.endConnection() }
                    return
                }
                try {
                    val response = client.installReferrer
                    val raw = response.installReferrer.orEmpty()
                    val params = parseQueryParams(raw)
                    val network = resolvePromoNetwork(params, raw)
                    val logged = AnalyticsTracker.logPlayInstallReferrer(
                        analytics = FirebaseAnalytics.getInstance(appContext),
                        installReferrerRaw = raw,
                        utmSource = params["utm_source"],
                        utmMedium = params["utm_medium"],
                        utmCampaign = params["utm_campaign"],
                        utmContent = params["utm_content"],
                        utmTerm = params["utm_term"],
                        promoNetwork = network,
                        referrerClickTimestampSeconds = response.referrerClickTimestampSeconds,
                        installBeginTimestampSeconds = response.installBeginTimestampSeconds,
                        googlePlayInstant = response.googlePlayInstantParam,
                    )
                    // The flag is written only once the referrer was logged, so a failed connection,
                    // a throw before this point or a log dropped outside production (or before
                    // configure) leaves it unset and the report is retried on a later launch.
                    if (logged) prefs.edit().putBoolean(KEY_REPORTED, true).apply()
                } catch (e: Exception) {
                    // A dropped connection or remote error leaves the flag unset: retry on next launch.
                } finally {
                    runCatching { client.endConnection() }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                // Retry on next launch
            }
        })
    }

    internal fun parseQueryParams(referrer: String): Map<String, String> {
        if (referrer.isBlank()) return emptyMap()
        // A referrer that already holds '=' is split first and each part decoded once, so an
        // encoded '&' or '=' inside a value stays part of it.
        val decoded = if ('=' in referrer) referrer else decodeReferrer(referrer)
        return decoded.split("&")
            .filter { it.isNotBlank() }
            .mapNotNull { pair ->
                val idx = pair.indexOf('=')
                // Pairs with no '=' or with an empty name before it are dropped.
                if (idx <= 0) null else {
                    val key = runCatching {
                        URLDecoder.decode(pair.substring(0, idx).trim(), StandardCharsets.UTF_8.name())
                    }.getOrElse { pair.substring(0, idx).trim() }
                    val value = runCatching {
                        URLDecoder.decode(pair.substring(idx + 1).trim(), StandardCharsets.UTF_8.name())
                    }.getOrElse { pair.substring(idx + 1).trim() }
                    // Keys are lowercased, so "UTM_Source" matches "utm_source". When a key
                    // repeats, toMap keeps the last value.
                    if (key.isEmpty()) null else key.lowercase() to value
                }
            }
            .toMap()
    }

    // The referrer may be URL-encoded more than once; decode up to three passes.
    private fun decodeReferrer(referrer: String): String = runCatching {
        var current = referrer
        repeat(3) {
            val next = URLDecoder.decode(current, StandardCharsets.UTF_8.name())
            // Decoding stops as soon as a pass changes nothing. For example, "a%253D1" becomes
            // "a%3D1", then "a=1", then stays the same.
            if (next == current) return@runCatching current
            current = next
        }
        current
    }.getOrDefault(referrer)

    internal fun resolvePromoNetwork(params: Map<String, String>, raw: String): String {
        val source = params["utm_source"]?.lowercase().orEmpty()
        val medium = params["utm_medium"]?.lowercase().orEmpty()
        val rawLower = raw.lowercase()
        val combined = "$source $medium $rawLower"
        // Branches are checked in order and the first match wins. Because the raw referrer is part
        // of the search text, "tiktok" anywhere in it beats a facebook source.
        return when {
            combined.contains("tiktok") || combined.contains("bytedance") || combined.contains("pangle") -> "tiktok"
            combined.contains("facebook") || combined.contains("fb_") ||
                combined.contains("fb.com") || combined.contains("instagram") ||
                combined.contains("meta_w2a") || combined.contains("meta.com") -> "facebook"
            combined.contains("youtube") || combined.contains("youtu.be") -> "youtube"
            combined.contains("telegram") || combined.contains("t.me") -> "telegram"
            combined.contains("google") && (combined.contains("cpc") || combined.contains("ads") || medium == "cpc") -> "google_ads"
            source == "google-play" && medium == "organic" -> "organic"
            // An empty referrer with no utm_source or utm_medium counts as organic rather than
            // unknown.
            source.isEmpty() && medium.isEmpty() && raw.isBlank() -> "organic"
            source.isNotEmpty() -> "other"
            else -> "unknown"
        }
    }
}
