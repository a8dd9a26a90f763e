/*
 * Compose disposal result that unregisters the Facebook callback manager from the login manager
 * when the owning effect is disposed.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.DisposableEffectResult
import com.facebook.CallbackManager
import com.facebook.login.LoginManager

internal class FacebookCallbackCleanup(
    private val loginManager: LoginManager,
    private val facebookCallbackManager: CallbackManager,
) : DisposableEffectResult {
    override fun dispose() {
        loginManager.unregisterCallback(facebookCallbackManager)
    }
}
