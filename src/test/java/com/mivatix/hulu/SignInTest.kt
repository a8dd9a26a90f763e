package com.mivatix.hulu

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.platform.app.InstrumentationRegistry
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.standin.StandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The four ways in, from the sign-in screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var backend: StandInBackend

    /** On a free port (other test runs on this machine may hold the default one), the setting pointed at it. */
    @Before
    fun startBackend() {
        backend = StandInBackend.start("http://127.0.0.1:0")
        AppConfig.current = AppConfig.current.copy(apiBaseUrl = backend.baseUrl)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    @Test
    fun blankTestNameIsRefused() {
        rule.onNodeWithText("Test Sign In").performClick()
        rule.onNodeWithText("testjy").performTextClearance()
        rule.onNodeWithText("Confirm").performClick()
        rule.waitUntil(5_000) { backend.requests().any { it.path == "/api/v1/auth/test-login" } }
        rule.waitUntil(5_000) { latestToast() == "username is required" }
        assertFalse(AuthSessionStore(rule.activity).load().isAuthenticated)
        rule.onNodeWithText("Continue with Google").assertExists()
    }

    @Test
    fun telegramCallbackWithAnErrorIsRefused() {
        deliverTelegramCallback("mivatix://auth/telegram?error=access_denied")
        rule.waitUntil(5_000) { latestToast() == "Telegram authorization failed" }
        assertFalse(AuthSessionStore(rule.activity).load().isAuthenticated)
        rule.onNodeWithText("Continue with Telegram").assertExists()
    }

    private fun deliverTelegramCallback(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
    }

    /** The app's toasts are custom views holding one TextView. */
    private fun latestToast(): String? =
        ((ShadowToast.getLatestToast()?.view as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString()
}
