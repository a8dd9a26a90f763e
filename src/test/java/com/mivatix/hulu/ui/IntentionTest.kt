/*
 * Signs in a brand-new user through the test account under a chosen name, so the app asks for a
 * job intention, and drives that screen. One test picks a city and a job type through their sheets
 * and starts the search. It then checks the saved intention and the filters on the next job-list
 * request. The other test skips and checks that nothing was saved and the tabs appear.
 */
package com.mivatix.hulu.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.mainActivityRule
import com.mivatix.hulu.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The job intention asked of a user signing in with none, from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class IntentionTest {
    private val backend = StandInRule()
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * Replacing the prefilled testjy gives a name the backend has not seen, so the intention
     * screen follows; the id is found by that name among the backend's users.
     */
    private fun signInAsNewUser(username: String): String {
        rule.onNodeWithText("Test Sign In").performClick()
        rule.onNodeWithText("testjy").performTextReplacement(username)
        rule.onNodeWithText("Confirm").performClick()
        rule.awaitText("What kind of work are you looking for?")
        return backend.backend.users().first { it.username == username }.id
    }

    @Test
    fun pickedCityAndJobTypeAreSavedAndFilterTheJobsTab() {
        val userId = signInAsNewUser("newcomer")
        rule.onNodeWithText("Work city").performClick()
        rule.awaitText("Siem Reap")
        // The name can sit on more than one node, so onLast takes the last of them.
        rule.onAllNodesWithText("Siem Reap").onLast().performClick()
        // performSemanticsAction invokes the click handler directly, without a simulated touch at
        // the node's position.
        rule.onNodeWithText("Confirm").performSemanticsAction(SemanticsActions.OnClick)
        // Waiting until no Confirm is left keeps the next onNodeWithText("Confirm") from matching
        // two nodes.
        rule.await("the city sheet closed") { rule.onAllNodesWithText("Confirm").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Job type").performClick()
        rule.awaitText("Sales & Marketing")
        rule.onAllNodesWithText("Sales & Marketing").onLast().performClick()
        // Sales is clicked after its group has been opened.
        rule.onNodeWithText("Sales").performClick()
        rule.onNodeWithText("Confirm").performSemanticsAction(SemanticsActions.OnClick)
        rule.await("the job type sheet closed") { rule.onAllNodesWithText("Confirm").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Start job search").performClick()

        rule.awaitText("Sales Executive (Siem Reap)")
        val intention = backend.backend.intention(userId)!!
        // The picked city is saved as KH-17 and the Sales choice as cat_sales.
        assertEquals("KH-17", intention.location)
        assertEquals(listOf("cat_sales"), intention.positions)
        // The latest job-list request carries the city and the chosen category's position tags,
        // joined by commas.
        val list = backend.backend.requests().last { it.path == "/api/v1/jds" }
        assertEquals("KH-17", list.query["locations"])
        assertEquals("sales_rep,telesales", list.query["job_position_tags"])
    }

    @Test
    fun skipLandsOnTheTabsWithNothingSaved() {
        val userId = signInAsNewUser("skipper")
        rule.onNodeWithText("Skip").performClick()
        // The AI Bot label shows only once the tabs are up.
        rule.awaitText("AI Bot")
        assertNull(backend.backend.intention(userId))
    }
}
