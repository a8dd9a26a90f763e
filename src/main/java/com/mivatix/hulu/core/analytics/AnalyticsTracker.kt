/*
 * Sends analytics events to Firebase Analytics and, when an application context is known, to
 * UserBehaviorEventReporter, but only when the environment matches AppEnvironment.PRODUCTION.
 * configure stores a session snapshot (user, login, language, environment) that baseBundle stamps
 * onto every event, along with platform, version, network type and device model. Each public log
 * method builds a bundle from baseBundle, adds its own sanitized parameters and hands it to
 * logEvent, which applies the environment gate. installCrashHandler puts a crash event in front of
 * the existing default handler. Call configure before logging so events carry user and environment
 * data rather than empty defaults.
 */
package com.mivatix.hulu.core.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import com.mivatix.hulu.core.config.AppEnvironment
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Single shared instance whose state sits in volatile fields, so values set on one thread by
 * configure or installCrashHandler are seen by threads logging events, including the thread
 * running the crash handler.
 */
object AnalyticsTracker {
    /**
     * Common parameter keys written by baseBundle and logAction; the environment key is also read
     * back by logEvent for the production check.
     */
    private const val PARAM_PLATFORM = "platform"
    private const val PARAM_APP_VERSION = "app_version"
    private const val PARAM_USER_ID = "user_id"
    private const val PARAM_IS_LOGIN = "is_login"
    private const val PARAM_LOGIN_TYPE = "login_type"
    private const val PARAM_NETWORK_TYPE = "network_type"
    private const val PARAM_DEVICE_MODEL = "device_model"
    private const val PARAM_LANGUAGE = "app_language"
    private const val PARAM_ENVIRONMENT = "app_environment"
    private const val PARAM_ACTION_NAME = "action_name"
    private const val PARAM_ACTION_DETAIL = "action_detail"
    /**
     * Read and set only under the object lock in installCrashHandler, so a second call cannot wrap
     * the handler again.
     */
    @Volatile
    private var crashHandlerInstalled = false
    /**
     * Replaced as a whole immutable snapshot by configure, so baseBundle reads one consistent set
     * of user and login values; before configure it holds empty defaults with no user and logged
     * out.
     */
    @Volatile
    private var sessionContext: AnalyticsSessionContext = AnalyticsSessionContext()
    /**
     * Application context set by configure or installCrashHandler; while it is null, network type
     * is reported as unknown and events go only to Firebase.
     */
    @Volatile
    private var appContext: Context? = null

    private data class AnalyticsSessionContext(
        val language: String = "",
        val environment: String = "",
        val userId: String? = null,
        val isLoggedIn: Boolean = false,
        val loginType: String? = null
    )

    fun configure(
        analytics: FirebaseAnalytics,
        context: Context,
        language: String,
        environment: String,
        userId: String?,
        isLoggedIn: Boolean,
        loginType: String?
    ) {
        appContext = context.applicationContext
        /**
         * Blank values become null: userId "  42 " is stored as "42", and "   " is stored as null.
         * loginType is dropped whenever isLoggedIn is false, so a logged-out session never carries
         * a login type.
         */
        sessionContext = AnalyticsSessionContext(
            language = language,
            environment = environment,
            userId = userId?.trim()?.takeIf { it.isNotEmpty() },
            isLoggedIn = isLoggedIn,
            loginType = loginType?.trim()?.takeIf { it.isNotEmpty() && isLoggedIn }
        )
        /**
         * Outside production the Firebase user ID is set to null, so an ID from an earlier
         * production session is not kept.
         */
        analytics.setUserId(
            if (shouldReport(environment)) sessionContext.userId
            else null
        )
    }

    fun installCrashHandler(analytics: FirebaseAnalytics, context: Context) {
        // The lock makes the check and the install one step, so two concurrent callers cannot both
        // chain a handler.
        synchronized(this) {
            if (crashHandlerInstalled) return
            appContext = context.applicationContext
            // Captured before replacement so the new handler can forward to it; when it is null,
            // nothing runs after the crash event is logged.
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            // 先记录崩溃，再交还给原有的处理器
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching { logAppCrash(analytics, throwable) }
                // Forwarding happens even if logging threw, because runCatching swallows that
                // failure, so the earlier handler still receives every uncaught exception.
                previousHandler?.uncaughtException(thread, throwable)
            }
            crashHandlerInstalled = true
        }
    }

    // MARK: - 页面 / 动作

    fun logScreen(
        analytics: FirebaseAnalytics,
        screenName: String,
        language: String,
        environment: String,
        source: String? = null
    ) {
        // Sanitized once and reused: each screen sends two events, Firebase's standard screen_view
        // and a custom page_view, and source defaults to "direct" when it is null.
        val sn = sanitize(screenName)
        // The explicit environment is written into the bundle, so logEvent gates these events on
        // the caller's environment rather than the session one.
        logEvent(
            analytics,
            FirebaseAnalytics.Event.SCREEN_VIEW,
            baseBundle(language, environment).apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, sn)
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, sn)
            }
        )
        logEvent(
            analytics,
            "page_view",
            baseBundle(language, environment).apply {
                putString("page_name", sn)
                putString("source", sanitize(source ?: "direct"))
            }
        )
    }

    fun logAction(
        analytics: FirebaseAnalytics,
        actionName: String,
        language: String,
        environment: String,
        detail: String? = null
    ) {
        logEvent(
            analytics,
            "app_action",
            baseBundle(language, environment).apply {
                putString(PARAM_ACTION_NAME, sanitize(actionName))
                // The detail key is left out of the bundle when detail is null, rather than sent
                // blank.
                if (detail != null) putString(PARAM_ACTION_DETAIL, sanitize(detail))
            }
        )
    }

    // MARK: - 职位

    fun logJobPromotionClick(analytics: FirebaseAnalytics, jobCategory: String) {
        // baseBundle() is called with no arguments, so language, environment and the production
        // gate come from the session set by configure; the same holds for every method below that
        // calls baseBundle().
        logEvent(analytics, "job_promotion", baseBundle().apply {
            putString("job_categary", sanitize(jobCategory))
        })
    }

    fun logJobItemClick(analytics: FirebaseAnalytics, jobId: String, rank: Int) {
        logEvent(analytics, "job_item_click", baseBundle().apply {
            putString("job_id", sanitize(jobId))
            // Bundle numbers are stored as Long, so the Int rank is widened; it is not
            // range-checked, so zero or negative values pass through unchanged.
            putLong("rank", rank.toLong())
        })
    }

    fun logJobFilterAddress(analytics: FirebaseAnalytics, jobAddress: String) {
        logEvent(analytics, "job_filter_address", baseBundle().apply {
            putString("job_address", sanitize(jobAddress))
        })
    }

    fun logJobFilterCategory(analytics: FirebaseAnalytics, jobCategoryDetail: String) {
        logEvent(analytics, "job_filter_category", baseBundle().apply {
            putString("job_categrary_detail", sanitize(jobCategoryDetail))
        })
    }

    fun logApiListLoad(analytics: FirebaseAnalytics, durationMs: Long, isSuccess: Boolean) {
        logEvent(analytics, "api_list_load", baseBundle().apply {
            putLong("duration", durationMs)
            // Booleans are sent as the strings "true" or "false", matching is_login in baseBundle.
            putString("is_success", isSuccess.toString())
        })
    }

    fun logContactButtonClick(analytics: FirebaseAnalytics, contactType: String, jobId: String) {
        logEvent(analytics, "contact_btn_click", baseBundle().apply {
            putString("contact_type", sanitize(contactType))
            putString("job_id", sanitize(jobId))
        })
    }

    fun logCallPhoneConfirm(analytics: FirebaseAnalytics, jobId: String) {
        logEvent(analytics, "call_phone_confirm", baseBundle().apply {
            putString("job_id", sanitize(jobId))
        })
    }

    fun logTelegramJumpResult(analytics: FirebaseAnalytics, isInstalled: Boolean, isSuccess: Boolean) {
        logEvent(analytics, "tg_jump_result", baseBundle().apply {
            putString("is_installed", isInstalled.toString())
            putString("is_success", isSuccess.toString())
        })
    }

    fun logProfileEditSave(analytics: FirebaseAnalytics, fieldMissing: String, isSuccess: Boolean) {
        logEvent(analytics, "profile_edit_save", baseBundle().apply {
            putString("field_missing", sanitize(fieldMissing))
            putString("is_success", isSuccess.toString())
        })
    }

    // MARK: - 雇主发布漏斗

    fun logEmployerPostEntryClick(analytics: FirebaseAnalytics, source: String) {
        logEvent(analytics, "employer_post_entry_click", baseBundle().apply {
            putString("source", sanitize(source))
        })
    }

    fun logEmployerNewJobClick(analytics: FirebaseAnalytics, entry: String) {
        logEvent(analytics, "employer_new_job_click", baseBundle().apply {
            putString("entry", sanitize(entry))
        })
    }

    fun logEmployerAiQuickOpen(analytics: FirebaseAnalytics, from: String? = null) {
        logEvent(analytics, "employer_ai_quick_open", baseBundle().apply {
            // In the employer methods, optional parameters are left out of the bundle when null
            // rather than sent as blank.
            if (from != null) putString("from", sanitize(from))
        })
    }

    fun logEmployerAiQuickPath(analytics: FirebaseAnalytics, path: String) {
        logEvent(analytics, "employer_ai_quick_path", baseBundle().apply {
            putString("path", sanitize(path))
        })
    }

    fun logEmployerJobFormOpen(analytics: FirebaseAnalytics, source: String) {
        logEvent(analytics, "employer_job_form_open", baseBundle().apply {
            putString("source", sanitize(source))
        })
    }

    fun logEmployerJobSubmitSuccess(analytics: FirebaseAnalytics, jobId: String? = null, formSource: String) {
        logEvent(analytics, "employer_job_submit_success", baseBundle().apply {
            if (jobId != null) putString("job_id", sanitize(jobId))
            putString("form_source", sanitize(formSource))
        })
    }

    fun logEmployerJobSubmitFail(
        analytics: FirebaseAnalytics,
        formSource: String,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        logEvent(analytics, "employer_job_submit_fail", baseBundle().apply {
            putString("form_source", sanitize(formSource))
            if (errorCode != null) putString("error_code", sanitize(errorCode))
            // Error messages are cut to 100 characters by sanitize, with line breaks turned into
            // spaces.
            if (errorMessage != null) putString("error_msg", sanitize(errorMessage))
        })
    }

    fun logEmployerCompanySaveSuccess(analytics: FirebaseAnalytics, fieldsChanged: String? = null) {
        logEvent(analytics, "employer_company_save_success", baseBundle().apply {
            if (fieldsChanged != null) putString("fields_changed", sanitize(fieldsChanged))
        })
    }

    fun logEmployerCompanySaveFail(
        analytics: FirebaseAnalytics,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        logEvent(analytics, "employer_company_save_fail", baseBundle().apply {
            if (errorCode != null) putString("error_code", sanitize(errorCode))
            if (errorMessage != null) putString("error_msg", sanitize(errorMessage))
        })
    }

    fun logEmployerJobOffline(analytics: FirebaseAnalytics, jobId: String) {
        logEvent(analytics, "employer_job_offline", baseBundle().apply {
            putString("job_id", sanitize(jobId))
        })
    }

    fun logEmployerJobRepublish(analytics: FirebaseAnalytics, jobId: String) {
        logEvent(analytics, "employer_job_republish", baseBundle().apply {
            putString("job_id", sanitize(jobId))
        })
    }

    fun logEmployerJobDelete(analytics: FirebaseAnalytics, jobId: String) {
        logEvent(analytics, "employer_job_delete", baseBundle().apply {
            putString("job_id", sanitize(jobId))
        })
    }

    // MARK: - 通知

    fun logNotificationOpen(analytics: FirebaseAnalytics, notificationId: String, notificationType: String? = null) {
        logEvent(analytics, "notification_open", baseBundle().apply {
            putString("notification_id", sanitize(notificationId))
            if (notificationType != null) putString("notification_type", sanitize(notificationType))
        })
    }

    fun logNotificationMarkAllRead(analytics: FirebaseAnalytics, unreadCountBefore: Int) {
        logEvent(analytics, "notification_mark_all_read", baseBundle().apply {
            putLong("unread_count_before", unreadCountBefore.toLong())
        })
    }

    // MARK: - 认证（勿写入邮箱/手机等明文 PII）

    /** 登录成功 */
    fun logAuthLoginSuccess(analytics: FirebaseAnalytics, method: String) {
        logEvent(analytics, "auth_login_success", baseBundle().apply {
            // Only the method name is added; the user ID on this event is whatever configure last
            // stored in the session.
            putString("method", sanitize(method))
        })
    }

    fun logAuthLoginFail(
        analytics: FirebaseAnalytics,
        method: String,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        logEvent(analytics, "auth_login_fail", baseBundle().apply {
            putString("method", sanitize(method))
            if (errorCode != null) putString("error_code", sanitize(errorCode))
            if (errorMessage != null) putString("error_msg", sanitize(errorMessage))
        })
    }

    fun logAuthSignUpSuccess(analytics: FirebaseAnalytics, method: String) {
        logEvent(analytics, "auth_sign_up_success", baseBundle().apply {
            putString("method", sanitize(method))
        })
    }

    fun logAuthSignUpFail(
        analytics: FirebaseAnalytics,
        method: String,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        logEvent(analytics, "auth_sign_up_fail", baseBundle().apply {
            putString("method", sanitize(method))
            if (errorCode != null) putString("error_code", sanitize(errorCode))
            if (errorMessage != null) putString("error_msg", sanitize(errorMessage))
        })
    }

    // MARK: - AI 助手

    /** 推荐职位卡片点击 */
    fun logAiBotJobClick(analytics: FirebaseAnalytics, jobId: String, rank: Int) {
        logEvent(analytics, "ai_bot_job_click", baseBundle().apply {
            putString("job_id", sanitize(jobId))
            putLong("rank", rank.toLong())
        })
    }

    // MARK: - Google Play Install Referrer

    /**
     * 上报 Play 写入的 raw referrer 及其 `utm_*` 参数，并设置归因相关的用户属性。
     * Returns whether it was logged (production only, once configure has run).
     */
    fun logPlayInstallReferrer(
        analytics: FirebaseAnalytics,
        installReferrerRaw: String,
        utmSource: String?,
        utmMedium: String?,
        utmCampaign: String?,
        utmContent: String?,
        utmTerm: String?,
        promoNetwork: String,
        referrerClickTimestampSeconds: Long,
        installBeginTimestampSeconds: Long,
        googlePlayInstant: Boolean
    ): Boolean {
        // Checked against the session environment before any work, so the caller gets false
        // outside production; logEvent repeats the check on the bundle's environment, which here
        // also comes from the session.
        if (!shouldReport()) return false
        logEvent(analytics, "play_install_referrer", baseBundle().apply {
            // The network name is cut to 36 characters, both here and in the user property; null
            // utm values become empty through sanitize, so all five utm keys are always present.
            putString("promo_network", sanitize(promoNetwork, 36))
            putString("utm_source", sanitize(utmSource))
            putString("utm_medium", sanitize(utmMedium))
            putString("utm_campaign", sanitize(utmCampaign))
            putString("utm_content", sanitize(utmContent))
            putString("utm_term", sanitize(utmTerm))
            // The raw referrer is capped at 100 characters, so longer referrers arrive truncated;
            // their utm parts are sent separately above.
            putString("referrer_raw", sanitize(installReferrerRaw, 100))
            putLong("referrer_click_timestamp_s", referrerClickTimestampSeconds)
            putLong("install_begin_timestamp_s", installBeginTimestampSeconds)
            putString("google_play_instant", googlePlayInstant.toString())
        })
        // User properties stay attached to later events. acquisition_network is set on every call,
        // while acq_utm_source is set only for a non-blank utmSource, so a blank one leaves any
        // earlier value in place.
        analytics.setUserProperty("acquisition_network", sanitize(promoNetwork, 36))
        utmSource?.trim()?.takeIf { it.isNotEmpty() }?.let {
            analytics.setUserProperty("acq_utm_source", sanitize(it, 36))
        }
        return true
    }

    // MARK: - Crash

    private fun logAppCrash(analytics: FirebaseAnalytics, throwable: Throwable) {
        logEvent(analytics, "app_crash", baseBundle().apply {
            // Falls back to the exception's simple class name when there is no message, for
            // example "IllegalStateException".
            putString("error_msg", sanitize(throwable.message ?: throwable::class.java.simpleName))
            // Only the first 100 characters of the trace are kept, with line breaks flattened to
            // spaces, so usually little more than the exception line survives.
            putString("stack_trace", sanitize(throwable.stackTraceToString(), 100))
        })
    }

    /**
     * Builds the nine shared parameters. A null language or environment falls back to the session
     * values, which is how logScreen and logAction override them per call.
     */
    private fun baseBundle(
        language: String? = null,
        environment: String? = null
    ) = Bundle().apply {
        putString(PARAM_PLATFORM, "Android")
        putString(PARAM_APP_VERSION, sanitize("1.2.0"))
        // A missing user ID or login type is sent as an empty string, so these keys appear on
        // every event.
        putString(PARAM_USER_ID, sanitize(sessionContext.userId.orEmpty()))
        putString(PARAM_IS_LOGIN, sessionContext.isLoggedIn.toString())
        putString(PARAM_LOGIN_TYPE, sanitize(sessionContext.loginType.orEmpty()))
        // Network type is resolved again for each event, using system service lookups on every
        // call.
        putString(PARAM_NETWORK_TYPE, sanitize(resolveNetworkType(appContext)))
        putString(PARAM_DEVICE_MODEL, sanitize(Build.MODEL))
        putString(PARAM_LANGUAGE, sanitize(language ?: sessionContext.language))
        putString(PARAM_ENVIRONMENT, sanitize(environment ?: sessionContext.environment))
    }

    private fun logEvent(analytics: FirebaseAnalytics, name: String, params: Bundle) {
        // The gate reads the environment already stored in the bundle, so it judges the same value
        // that is sent; a missing key gives null, and shouldReport then falls back to the session
        // environment.
        if (!shouldReport(params.getString(PARAM_ENVIRONMENT))) return
        analytics.logEvent(name, params)
        // The second reporter is reached only once a context has been set. It receives the same
        // bundle instance Firebase got, plus a target ID picked from it.
        appContext?.let { context ->
            UserBehaviorEventReporter.report(context, name, inferTargetId(params), params)
        }
    }

    // 仅生产环境上报
    private fun shouldReport(environment: String? = null): Boolean =
        AppEnvironment.from((environment ?: sessionContext.environment).trim()).rawValue ==
            AppEnvironment.PRODUCTION.rawValue

    /**
     * Keys are tried in order and the first non-blank value wins: a bundle with job_id "J7" and
     * notification_id "N1" yields "J7"; with none of them present the result is null.
     */
    private fun inferTargetId(params: Bundle): String? = listOf("target_id", "job_id", "notification_id")
        .firstNotNullOfOrNull { key -> params.getString(key)?.trim()?.takeIf { it.isNotEmpty() } }

    /**
     * Returns "unknown" when there is no context, service or capabilities, and "offline" when
     * there is no active network.
     */
    private fun resolveNetworkType(context: Context?): String {
        if (context == null) return "unknown"
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
        val network = manager.activeNetwork ?: return "offline"
        val capabilities = manager.getNetworkCapabilities(network) ?: return "unknown"
        // Order decides when a network reports several transports: Wi-Fi beats Ethernet, which
        // beats cellular, and VPN is reported only when none of those is present.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> resolveCellularType(context)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "unknown"
        }
    }

    private fun resolveCellularType(context: Context): String {
        val telephonyManager = context.getSystemService(TelephonyManager::class.java) ?: return "Cellular"
        // Reading dataNetworkType can throw, for instance a SecurityException without phone-state
        // permission; runCatching turns that into NETWORK_TYPE_UNKNOWN, which falls through to
        // "Cellular".
        val networkType = runCatching { telephonyManager.dataNetworkType }.getOrDefault(TelephonyManager.NETWORK_TYPE_UNKNOWN)
        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            // IWLAN is grouped with LTE and reported as 4G.
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN,
            19 -> "4G" // 19：LTE_CA（隐藏常量）
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM -> "2G"
            else -> "Cellular"
        }
    }

    /**
     * Null becomes empty, surrounding whitespace is trimmed, CR and LF become spaces, and the
     * result is then cut to maxLength characters: "  a\nb  " becomes "a b".
     */
    private fun sanitize(value: String?, maxLength: Int = 100): String =
        (value?.trim().orEmpty()).replace('\n', ' ').replace('\r', ' ').take(maxLength)
}
