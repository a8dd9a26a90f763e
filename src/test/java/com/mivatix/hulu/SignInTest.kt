package com.mivatix.hulu

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.platform.app.InstrumentationRegistry
import com.facebook.login.LoginManager
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.standin.GoogleSignInStep
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The four ways in, from the sign-in screen of MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val backend = StandInRule()
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    @Test
    fun testAccountEndsOnJobsTabWithDeviceReported() {
        openTestSignIn()
        rule.onNodeWithText("Confirm").performClick()
        val userId = awaitJobsTabSignedIn("test:testjy")
        rule.await("the device id") { backend.backend.user(userId)?.deviceType == "android" }
        assertTrue(backend.backend.user(userId)!!.deviceId!!.isNotBlank())
        assertTrue(backend.backend.requests().any { it.method == "GET" && it.path == "/api/v1/users/me" })
        // Back from the Jobs tab leaves the app: the sign-in screen is not under it.
        assertFalse(rule.activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun blankTestNameIsRefused() {
        openTestSignIn()
        rule.onNodeWithText("testjy").performTextClearance()
        rule.onNodeWithText("Confirm").performClick()
        rule.await("the refusal") { "username is required" in shownToasts() }
        assertFalse(AuthSessionStore(rule.activity).load().isAuthenticated)
        rule.onNodeWithText("Continue with Google").assertExists()
    }

    @Test
    fun googleEndsOnJobsTab() {
        GoogleSignInStep.answerNext(GoogleSignInStep.Result.SignedIn("ana@example.com"))
        rule.onNodeWithText("Continue with Google").performClick()
        awaitJobsTabSignedIn("google:ana@example.com")
    }

    @Test
    fun facebookEndsOnJobsTab() {
        rule.onNodeWithText("Continue with Facebook").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(LoginManager.ACTION_LOGIN, request.action)
        val answer = Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "ben@example.com")
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, answer) }
        awaitJobsTabSignedIn("facebook:ben@example.com")
    }

    @Test
    fun telegramEndsOnJobsTab() {
        rule.onNodeWithText("Continue with Telegram").performClick()
        var opened: Intent? = null
        rule.await("Telegram opened") { shadowOf(rule.activity).nextStartedActivity?.also { opened = it } != null }
        // The bot's side: the user pressed Start; the bot hands back a code for the callback link.
        val startToken = opened!!.data!!.getQueryParameter("start")
        val code = post("/stand-in/telegram/confirm", JSONObject().put("start_token", startToken).put("username", "chan"))
            .getJSONObject("data").getString("code")
        deliverTelegramCallback("mivatix://auth/telegram?code=$code")
        awaitJobsTabSignedIn("telegram:chan")
    }

    @Test
    fun telegramCallbackWithAnErrorIsRefused() {
        deliverTelegramCallback("mivatix://auth/telegram?error=access_denied")
        rule.await("the refusal") { "Telegram authorization failed" in shownToasts() }
        assertFalse(AuthSessionStore(rule.activity).load().isAuthenticated)
        rule.onNodeWithText("Continue with Telegram").assertExists()
    }

    private fun openTestSignIn() {
        // The focused name field's cursor blinks for ever: from here the test clock moves only when waited on.
        rule.onNodeWithText("Test Sign In").performClick()
    }

    /** The Jobs tab shows the signed-in list, and the saved session is the backend's user [identity]. */
    private fun awaitJobsTabSignedIn(identity: String): String {
        rule.awaitDescription("Save")
        rule.onNodeWithText("Continue with Google").assertDoesNotExist()
        val userId = AuthSessionStore(rule.activity).load().userId!!
        assertEquals(identity, backend.backend.user(userId)!!.identity)
        return userId
    }

    private fun deliverTelegramCallback(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(backend.backend.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}

/** The texts of the toasts shown so far; the app's toasts are custom views holding one TextView. */
@Suppress("DEPRECATION")
fun shownToasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
    .mapNotNull { ((it.view as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString() }
