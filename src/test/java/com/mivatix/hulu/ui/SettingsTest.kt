/*
 * Covers the Settings screen of the user vanna: a theme choice kept across activity recreation, a
 * terms link opening the in-app web page, and log out, which clears the stored session and returns
 * to sign in, where the privacy link also opens. Web pages are checked outside Compose by finding
 * the WebView in the window's view tree and reading the last URL that Robolectric's shadow saw it
 * load.
 */
package com.mivatix.hulu.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.mainActivityRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings and the web page screen, from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    private val backend = StandInRule(username = "vanna")
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    private fun openSettings() {
        rule.onNodeWithText("Profile").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.awaitText("Theme mode")
    }

    /**
     * Walks the view tree depth first from the decor view and returns the first WebView, or null
     * if there is none. The shadow's lastLoadedUrl is the URL of the last load call, so the page
     * never has to render.
     */
    private fun loadedUrl(): String? {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }

    @Test
    fun themeModeChosenInSettingsPersistsAcrossARestart() {
        openSettings()
        rule.onNodeWithText("System").assertIsSelected()
        rule.onNodeWithText("Dark").performClick()
        rule.onNodeWithText("Dark").assertIsSelected()

        // The activity is rebuilt, so Dark still being selected shows the choice was stored
        // outside the activity.
        rule.activityRule.scenario.recreate()
        rule.awaitText("Theme mode")
        rule.onNodeWithText("Dark").assertIsSelected()
        rule.onNodeWithText("System").assertIsNotSelected()
    }

    @Test
    fun linkOpensTheWebPageScreen() {
        openSettings()
        rule.awaitText("Terms of Service")
        rule.onNodeWithText("Terms of Service").performClick()
        // Polled because the web page screen loads its URL only after navigation settles.
        rule.await("the page") { loadedUrl() == "https://example.com/hulu/terms" }
        // The web screen's title repeats the link text.
        rule.onNodeWithText("Terms of Service").assertExists()
    }

    @Test
    fun logOutAfterConfirmingClearsTheSessionAndShowsSignIn() {
        // AuthSessionStore is read fresh from the application context, so the assertion checks
        // stored data, not the screen.
        val context: Context = ApplicationProvider.getApplicationContext()
        openSettings()
        rule.onNodeWithText("Log out").performClick()
        rule.onNodeWithText("Are you sure you want to log out of this account?").assertExists()
        rule.onNodeWithText("Confirm").performClick()
        rule.awaitText("Continue with Google")
        assertFalse(AuthSessionStore(context).load().isAuthenticated)

        // The sign-in screen's privacy link opens its page too.
        rule.awaitText("Privacy Policy")
        // The sign-in screen fetches the app config again, and the click waits for at least a
        // second fetch.
        rule.await("the config fetched again") { backend.backend.requests().count { it.path == "/api/v1/app-config" } >= 2 }
        rule.onNodeWithText("Privacy Policy").performClick()
        rule.await("the privacy page") { loadedUrl() == "https://example.com/hulu/privacy" }
    }
}
