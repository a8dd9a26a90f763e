/*
 * Checks the signed-in tabs of seeker. Picking a city narrows both the jobs list and its request,
 * saving a row records a favourite, the AI tab answers a suggested prompt, and the Profile tab
 * shows the saved count. The Save content description on job rows is the sign that the jobs list
 * has loaded.
 */
package com.mivatix.hulu.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mivatix.hulu.mainActivityRule
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitDescription
import com.mivatix.hulu.awaitText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The tabs of a signed-in user, from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TabsTest {
    private val backend = StandInRule(username = "seeker")
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * Requests to the jobs list endpoint, in the order the backend received them.
     */
    private fun listRequests() = backend.backend.requests().filter { it.path == "/api/v1/jds" }

    @Test
    fun cityPickedInThePickerNarrowsTheJobsList() {
        rule.awaitDescription("Save")
        rule.onNodeWithText("City").performClick()
        rule.awaitText("Siem Reap")
        rule.onAllNodesWithText("Siem Reap").onLast().performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.awaitText("Sales Executive (Siem Reap)")
        // The newest list request must carry locations KH-17, which is the value sent for the Siem
        // Reap pick.
        assertEquals("KH-17", listRequests().last().query["locations"])
        // Polled until no Sihanoukville job is left on screen.
        rule.await("only Siem Reap jobs") { rule.onAllNodesWithText("Sihanoukville", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun savingAJobFromARowRecordsTheFavourite() {
        rule.awaitDescription("Save")
        rule.onAllNodesWithContentDescription("Save").onFirst().performClick()
        val userId = backend.session!!.userId
        // Exactly one favourite is expected, from the single click on the first row.
        rule.await("the favourite") { backend.backend.favorites(userId).size == 1 }
        rule.awaitDescription("Saved")
    }

    @Test
    fun aiTabAnswersAPromptWithRecommendedJobs() {
        rule.onNodeWithText("AI Bot").performClick()
        rule.onNodeWithText("I want sales jobs in Phnom Penh").performClick()
        rule.awaitText("View more")
    }

    @Test
    fun profileTabShowsTheUserAndCounts() {
        rule.awaitDescription("Save")
        rule.onAllNodesWithContentDescription("Save").onFirst().performClick()
        rule.onNodeWithText("Profile").performClick()
        rule.awaitText("seeker")
        rule.onNodeWithText("Saved").assertExists()
        // The saved count reads 1 after the one save.
        rule.awaitText("1")
    }
}
