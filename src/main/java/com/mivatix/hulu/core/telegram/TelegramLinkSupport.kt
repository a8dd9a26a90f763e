package com.mivatix.hulu.core.telegram

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

object TelegramLinkSupport {
    private const val DEFAULT_LOG_TAG = "MivaTixTelegram"

    fun open(context: Context, url: String, logTag: String = DEFAULT_LOG_TAG): TelegramOpenResult {
        return open(context, Uri.parse(url), logTag)
    }

    fun openUsername(context: Context, username: String, logTag: String = DEFAULT_LOG_TAG): TelegramOpenResult {
        val sanitizedUsername = username.trim().trimStart('@')
        if (sanitizedUsername.isEmpty()) {
            return TelegramOpenResult(isInstalled = false, isSuccess = false)
        }
        return open(context, Uri.parse("https://t.me/$sanitizedUsername"), logTag)
    }

    /**
     * Steps run in a fixed order and stop at the first launch that succeeds. Any such success
     * reports isInstalled = true, and only the final browser attempt reports the result of the
     * resolve check. A null nativeUri skips straight to the web-package step.
     */
    fun open(context: Context, startUri: Uri, logTag: String = DEFAULT_LOG_TAG): TelegramOpenResult {
        val nativeUri = buildNativeUri(startUri)
        // Computed before any launch, so the final result can still report it when every
        // Telegram-targeted attempt has failed.
        val isInstalled = nativeUri?.let { canHandleNative(context, it) } ?: false

        if (nativeUri != null) {
            if (tryOpenNative(context, nativeUri, logTag)) {
                return TelegramOpenResult(isInstalled = true, isSuccess = true)
            }
            if (tryOpenGeneric(context, nativeUri, logTag)) {
                return TelegramOpenResult(isInstalled = true, isSuccess = true)
            }
        }

        if (tryOpenWebApp(context, startUri, logTag)) {
            return TelegramOpenResult(isInstalled = true, isSuccess = true)
        }

        val isSuccess = tryStartActivity(
            context = context,
            intent = Intent(Intent.ACTION_VIEW, startUri),
            label = "browser uri=$startUri",
            logTag = logTag,
        )
        return TelegramOpenResult(isInstalled = isInstalled, isSuccess = isSuccess)
    }

    private fun buildNativeUri(startUri: Uri): Uri? {
        val host = startUri.host?.trim()?.lowercase().orEmpty()
        if (host !in TELEGRAM_HOSTS) return null
        val firstPathSegment = startUri.pathSegments.firstOrNull()?.trim().orEmpty()
        if (firstPathSegment.isEmpty()) return null
        val startToken = startUri.getQueryParameter("start")?.trim().orEmpty()
        return Uri.Builder()
            .scheme("tg")
            .authority("resolve")
            .appendQueryParameter("domain", firstPathSegment)
            .apply {
                if (startToken.isNotEmpty()) {
                    appendQueryParameter("start", startToken)
                }
            }
            .build()
    }

    /**
     * Returns true if any activity resolves the tg Uri without a package restriction; otherwise it
     * returns true only if one of the candidate packages resolves it.
     */
    private fun canHandleNative(context: Context, nativeUri: Uri): Boolean {
        val genericIntent = Intent(Intent.ACTION_VIEW, nativeUri)
        if (genericIntent.resolveActivity(context.packageManager) != null) {
            return true
        }
        return TELEGRAM_PACKAGE_CANDIDATES.any { packageName ->
            val packageIntent = Intent(Intent.ACTION_VIEW, nativeUri).apply {
                setPackage(packageName)
            }
            packageIntent.resolveActivity(context.packageManager) != null
        }
    }

    /**
     * Tries packages in list order and stops at the first one that starts.
     */
    private fun tryOpenNative(context: Context, nativeUri: Uri, logTag: String): Boolean {
        TELEGRAM_PACKAGE_CANDIDATES.forEach { packageName ->
            val intent = Intent(Intent.ACTION_VIEW, nativeUri).apply {
                setPackage(packageName)
            }
            if (tryStartActivity(
                    context = context,
                    intent = intent,
                    label = "native package=$packageName uri=$nativeUri",
                    logTag = logTag,
                )
            ) {
                return true
            }
        }
        return false
    }

    private fun tryOpenGeneric(context: Context, nativeUri: Uri, logTag: String): Boolean = tryStartActivity(
        context = context,
        intent = Intent(Intent.ACTION_VIEW, nativeUri),
        label = "generic tg uri=$nativeUri",
        logTag = logTag,
    )

    private fun tryOpenWebApp(context: Context, startUri: Uri, logTag: String): Boolean {
        TELEGRAM_WEB_PACKAGE_CANDIDATES.forEach { packageName ->
            val intent = Intent(Intent.ACTION_VIEW, startUri).apply {
                setPackage(packageName)
            }
            if (tryStartActivity(
                    context = context,
                    intent = intent,
                    label = "web package=$packageName uri=$startUri",
                    logTag = logTag,
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Exceptions other than ActivityNotFoundException and SecurityException propagate to the
     * caller of open.
     */
    private fun tryStartActivity(
        context: Context,
        intent: Intent,
        label: String,
        logTag: String,
    ): Boolean = try {
        context.startActivity(intent)
        Log.d(logTag, "open | opened $label")
        true
    } catch (throwable: ActivityNotFoundException) {
        Log.d(logTag, "open | failed $label error=${throwable.javaClass.simpleName}")
        false
    } catch (throwable: SecurityException) {
        Log.d(logTag, "open | failed $label error=${throwable.javaClass.simpleName}")
        false
    }

    /**
     * Compared against the trimmed, lowercased host.
     */
    private val TELEGRAM_HOSTS = setOf(
        "t.me",
        "telegram.me",
        "www.t.me",
        "www.telegram.me",
    )

    private val TELEGRAM_PACKAGE_CANDIDATES = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.beta",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
    )

    /**
     * Used with the original https Uri rather than the tg Uri.
     */
    private val TELEGRAM_WEB_PACKAGE_CANDIDATES = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.beta",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
    )
}
