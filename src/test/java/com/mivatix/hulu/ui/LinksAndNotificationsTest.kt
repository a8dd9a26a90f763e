/*
 * Drives MainActivity under Robolectric against the backend that StandInRule runs, checking that a
 * notification permission, a notification tap, a share link and a production screen view each
 * reach either the backend or the right job screen. Each class builds its rules as a RuleChain, so
 * the backend and its session exist before the activity starts. New intents go to the running
 * activity through onNewIntent rather than a relaunch. Every check polls with await or awaitText
 * because screens and requests settle asynchronously.
 */
package com.mivatix.hulu.ui

import android.Manifest
import android.content.Intent
import android.app.Application
import android.net.Uri
import com.mivatix.hulu.mainActivityRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.mivatix.hulu.MainActivity
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.config.AppEnvironment
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Notifications, job links and analytics that run through MainActivity and the root, against the
 * stand-in backend, for a signed-in user (and a signed-out one for links).
 */
@RunWith(RobolectricTestRunner::class)
class LinksAndNotificationsTest {
    private val backend = StandInRule(username = "seeker")
    private val rule = mainActivityRule()

    // The user allows notifications when asked.
    private val notificationsAllowed = object : ExternalResource() {
        // The chain places this inside backend and outside rule, so the grant is already in place
        // when the activity first asks for the permission.
        override fun before() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Order matters here: the backend is outermost so its base URL and session exist when the
     * grant and the activity start, and the activity rule is innermost so it is torn down first.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(notificationsAllowed).around(rule)

    /**
     * A getter, so the session is read only when a test needs it; the !! fails the test if no
     * session exists.
     */
    private val userId get() = backend.session!!.userId
    private val jobDescription = "Our new Phnom Penh restaurant near the Independence Monument"

    /**
     * Calls onNewIntent on the live activity on the UI thread, which is the path an intent takes
     * when the app is already open, instead of starting a second activity.
     */
    private fun deliver(intent: Intent) =
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }

    /**
     * Tests wait for the AI Bot tab label as the sign that the tab bar is drawn before they
     * deliver an intent or click.
     */
    private fun awaitTabs() = rule.awaitText("AI Bot")

    @Test
    fun grantingTheNotificationPermissionReportsTheDevice() {
        awaitTabs()
        // Once for the session, once for the permission's answer.
        rule.await("the device reported twice") {
            // The count must be exactly two, so a third PUT to /users/me before the check would
            // keep the condition false.
            backend.backend.requests().count { it.method == "PUT" && it.path == "/api/v1/users/me" } == 2
        }
        // The reported device id must start with fcm-; the !! calls fail the test if the user or
        // its device id is missing.
        assertTrue(backend.backend.user(userId)!!.deviceId!!.startsWith("fcm-"))
    }

    @Test
    fun notificationTapOpensItsJob() {
        awaitTabs()
        // EXTRA_JOB_ID carries jd-1005, the job whose description is jobDescription.
        deliver(Intent(rule.activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_JOB_ID, "jd-1005"))
        rule.awaitText(jobDescription, substring = true)
    }

    @Test
    fun shareLinkOpensItsJob() {
        awaitTabs()
        // The link is built from the backend's own baseUrl, so /share/jds/<id> must be recognised
        // on whatever host the backend runs.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("${backend.backend.baseUrl}/share/jds/jd-1005")))
        rule.awaitText(jobDescription, substring = true)
    }

    @Test
    fun inProductionAScreenViewReachesTheBackendsEvents() {
        // AppConfig.current is process-wide state, so the old value is kept here and restored in
        // finally; without that, later tests would run as PRODUCTION.
        val settings = AppConfig.current
        AppConfig.current = settings.copy(environment = AppEnvironment.PRODUCTION)
        try {
            awaitTabs()
            // Opening the Profile tab should record a screen_view event whose screen_name is
            // profile_tab.
            rule.onNodeWithText("Profile").performClick()
            rule.await("the screen view event") {
                backend.backend.events(userId).any { it.eventName == "screen_view" && it.params["screen_name"] == "profile_tab" }
            }
        } finally {
            AppConfig.current = settings
        }
    }
}

/** A job link opened while signed out opens the job once signed in. */
@RunWith(RobolectricTestRunner::class)
class SignedOutLinkTest {
    /**
     * No username is given, and the test signs in through the UI instead.
     */
    private val backend = StandInRule()
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    @Test
    fun shareLinkOpensItsJobAfterSignIn() {
        // The link arrives while the app is signed out, so the app has to keep it through the
        // whole sign-in flow.
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("${backend.backend.baseUrl}/share/jds/jd-1005")),
            )
        }
        // The sign-in field starts out holding testjy, and the test replaces it so that
        // linkfollower is the user who signs in.
        rule.onNodeWithText("Test Sign In").performClick()
        rule.onNodeWithText("testjy").performTextReplacement("linkfollower")
        rule.onNodeWithText("Confirm").performClick()
        // Skip shows after sign-in and must be pressed before the linked job's text is awaited.
        rule.awaitText("Skip")
        rule.onNodeWithText("Skip").performClick()
        rule.awaitText("Our new Phnom Penh restaurant near the Independence Monument", substring = true)
    }
}
