/*
 * Sends user behavior events as JSON POSTs to the backend, only while the stored auth session is
 * authenticated. report checks the session on the caller's thread, then hands the send to
 * postEvent on a shared background scope. postEvent builds the body, flattening the Bundle with
 * bundleToJson. On a 422 for terminal type android, it switches the shared terminal type to app
 * and retries once. Later reports then send app directly, and every failure is logged rather than
 * thrown.
 */
package com.mivatix.hulu.core.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.core.network.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 用户行为事件上报客户端。
 */
object UserBehaviorEventReporter {

    private const val TAG = "UserBehaviorReporter"
    private const val PATH = "/api/v1/user-behaviors/events"
    private const val TERMINAL_ANDROID = "android"
    private const val TERMINAL_APP = "app"

    /**
     * The supervisor job keeps one failed send from cancelling the scope's other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 上报使用的终端类型；后端以 422 拒绝 android 时切换为 app。 */
    @Volatile
    private var resolvedTerminalType: String = TERMINAL_ANDROID

    fun report(
        context: Context,
        eventName: String,
        targetId: String?,
        params: Bundle
    ) {
        val appContext = context.applicationContext
        val session = AuthSessionStore(appContext).load()
        if (!session.isAuthenticated) return

        scope.launch {
            // The field is read once so the sent type and the fallback flag agree, even if another
            // send flips the field meanwhile; sends made as app get no fallback.
            val terminalType = resolvedTerminalType
            postEvent(appContext, eventName, targetId, params, terminalType, terminalType == TERMINAL_ANDROID)
        }
    }

    private suspend fun postEvent(
        context: Context,
        eventName: String,
        targetId: String?,
        params: Bundle,
        terminalType: String,
        allowFallback: Boolean
    ) {
        val body = JSONObject().apply {
            put("terminal_type", terminalType)
            put("event_name", eventName)
            // A null targetId keeps the key with an explicit JSON null.
            put("target_id", targetId ?: JSONObject.NULL)
            // An empty Bundle leaves out the params key entirely.
            val paramsJson = bundleToJson(params).takeIf { it.length() > 0 }
            if (paramsJson != null) {
                put("params", paramsJson)
            }
        }
        try {
            val response = ApiClient.requestJsonObject(
                PATH,
                context,
                "POST",
                body
            )
            val data = response.data
            // A missing data object or an absent or false recorded flag only logs a warning.
            if (data == null || !data.optBoolean("recorded", false)) {
                Log.w(TAG, "Behavior event not recorded: $eventName")
            }
        } catch (e: ApiException) {
            if (allowFallback && e.statusCode == 422 && terminalType == TERMINAL_ANDROID) {
                resolvedTerminalType = TERMINAL_APP
                // Passing false caps this at one retry, and the switch to app persists for later
                // reports.
                postEvent(context, eventName, targetId, params, TERMINAL_APP, false)
                return
            }
            Log.w(TAG, "Behavior event report failed: $eventName, message=${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "Behavior event report failed: $eventName", e)
        }
    }

    private fun bundleToJson(bundle: Bundle): JSONObject {
        val obj = JSONObject()
        for (key in bundle.keySet()) {
            // Null Bundle values are skipped.
            val value = bundle.get(key) ?: continue
            // Floats are widened to Double, and unlisted types are sent as their toString text.
            when (value) {
                is String -> obj.put(key, value)
                is Int -> obj.put(key, value)
                is Long -> obj.put(key, value)
                is Double -> obj.put(key, value)
                is Float -> obj.put(key, value.toDouble())
                is Boolean -> obj.put(key, value)
                else -> obj.put(key, value.toString())
            }
        }
        return obj
    }
}
