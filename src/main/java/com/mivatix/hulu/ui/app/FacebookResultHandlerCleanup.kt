/*
 * On effect disposal, clears the main activity's Facebook result handler; a null activity or an
 * already null handler makes disposal do nothing.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.DisposableEffectResult
import com.mivatix.hulu.MainActivity

internal class FacebookResultHandlerCleanup(
    private val mainActivity: MainActivity?,
) : DisposableEffectResult {
    override fun dispose() {
        if (mainActivity?.facebookActivityResultHandler != null) {
            mainActivity.facebookActivityResultHandler = null
        }
    }
}
