// Stand-in for the Facebook login SDK (com.facebook.android:facebook-login): the real SDK calls
// Facebook's servers as soon as it starts, which can't be had here. Only the members the app calls;
// the login itself is in login/LoginManager.kt.
package com.facebook

import android.content.Intent

/**
 * Takes only a message here, while the SDK's FacebookException also has constructors for a cause
 * and for no arguments.
 */
class FacebookException(message: String?) : RuntimeException(message)

/** The access token a Facebook login hands back. */
class AccessToken(val token: String)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

/** Routes activity results to the login callbacks registered with it. */
interface CallbackManager {
    /** True when the result answered a request a callback was registered for. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

class CallbackManagerImpl : CallbackManager {
    private val callbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    fun registerCallback(requestCode: Int, callback: (resultCode: Int, data: Intent?) -> Unit) {
        callbacks[requestCode] = callback
    }

    fun unregisterCallback(requestCode: Int) {
        callbacks.remove(requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}
