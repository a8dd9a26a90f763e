/*
 * Runs MainActivity with a session for the user seeker already saved by StandInRule, so the app
 * opens signed in. One test picks a language through Profile and checks three things: the labels
 * switch, the choice reaches the backend, and it survives a recreate. The other test expires the
 * token on the backend. It then checks that a recreate returns to sign-in with a toast and an
 * empty session store.
 */
package com.mivatix.hulu

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mivatix.hulu.core.auth.AuthSessionStore
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A signed-in user's language and session, from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SessionTest {
    private val backend = StandInRule(username = "seeker")
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    @Test
    fun languageChosenChangesTheTextsReachesTheBackendAndStays() {
        rule.onNodeWithText("Profile").performClick()
        rule.onNodeWithText("Language").performClick()
        rule.onNodeWithText("中文").performClick()
        rule.awaitText("我的")
        // The UI switches before the request is seen, so the log is polled for a PUT on the
        // current user carrying zh_CN.
        rule.await("the language saved") {
            backend.backend.requests().any { it.method == "PUT" && it.path == "/api/v1/users/me" && it.targetLang == "zh_CN" }
        }
        // A new MainActivity must still show the chosen language, not only the composition that
        // made the change.
        rule.activityRule.scenario.recreate()
        rule.awaitText("我的")
    }

    @Test
    fun tokenTheBackendNoLongerAcceptsBringsTheSignInScreenBack() {
        // The Save description appears only once the signed-in tabs are showing, so the token is
        // expired after that point.
        rule.awaitDescription("Save")
        backend.backend.expireToken(backend.session!!.token)
        // The recreated activity calls again with the expired token; the lines below expect
        // sign-in, a toast and no stored session.
        rule.activityRule.scenario.recreate()
        rule.awaitText("Continue with Google")
        rule.await("the notice") { "Your session has expired. Please sign in again." in shownToasts() }
        assertFalse(AuthSessionStore(rule.activity).load().isAuthenticated)
    }
}
