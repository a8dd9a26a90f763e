// Stand-in for the Facebook login SDK's LoginManager (com.facebook.android:facebook-login): the real
// one shows Facebook's login screen and talks to Facebook's servers, which can't be had here. The
// login screen is asked for with startActivityForResult; whoever plays it (a test) answers with an
// activity result, which reaches the app's onActivityResult and, through the CallbackManager, the
// registered FacebookCallback. Only the members the app calls.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException

/**
 * Carries only the access token, while the SDK's LoginResult also reports the recently granted and
 * denied permissions.
 */
class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).registerCallback(REQUEST_CODE) { resultCode, data ->
            val token = data?.getStringExtra(EXTRA_ACCESS_TOKEN)
            val error = data?.getStringExtra(EXTRA_ERROR)
            when {
                resultCode != Activity.RESULT_OK -> callback.onCancel()
                !token.isNullOrBlank() -> callback.onSuccess(LoginResult(AccessToken(token)))
                else -> callback.onError(FacebookException(error ?: "Facebook login returned no access token"))
            }
        }
    }

    fun unregisterCallback(callbackManager: CallbackManager) {
        (callbackManager as CallbackManagerImpl).unregisterCallback(REQUEST_CODE)
    }

    /** Asks for the login screen; the answer: RESULT_OK with [EXTRA_ACCESS_TOKEN] (or [EXTRA_ERROR]), else cancelled. */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val request = Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        // Unlike the SDK, which opens its own login activity, this sends an implicit intent with
        // ACTION_LOGIN, so startActivityForResult throws unless some activity handles that action.
        activity.startActivityForResult(request, REQUEST_CODE)
    }

    companion object {
        const val ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN"
        const val EXTRA_PERMISSIONS = "permissions"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_ERROR = "error"
        private const val REQUEST_CODE = 0xface

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
