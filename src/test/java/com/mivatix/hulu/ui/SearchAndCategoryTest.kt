/*
 * Follows the Jobs tab's search box and category strip. A search term is handed to the AI tab and
 * stays in search history after the activity is recreated, a category lists only its tagged jobs
 * and a city narrows them, and a reopened category still shows its job-type tags.
 * AiBotScreenMemory holds process-wide state, so the outermost rule resets it after the activity
 * and backend rules finish. Checks compare the screen with the backend's job list and request log.
 */
package com.mivatix.hulu.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.mainActivityRule
import com.mivatix.hulu.ui.screens.AiBotScreenMemory
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The search and category screens reached from the Jobs tab, from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchAndCategoryTest {
    private val backend = StandInRule(username = "seeker")
    private val rule = mainActivityRule()

    // The AI tab keeps its conversation for the process; once the activity is gone, the one this
    // class started is dropped, so later tests open a fresh AI tab.
    private val freshAiTab = object : ExternalResource() {
        // This runs last of all the rules, because the rule is outermost in the chain.
        override fun after() {
            AiBotScreenMemory.languageCode = null
        }
    }

    /**
     * freshAiTab wraps everything, so its reset runs only once the activity is gone.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshAiTab).around(backend).around(rule)

    /**
     * Searches the unmerged tree so that text nested inside merged nodes is found. It fetches
     * without asserting, so it can be polled as a boolean.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun searchTermReachesTheAiTabAndStaysInTheHistoryAfterARestart() {
        rule.awaitText("Search")
        rule.onNodeWithText("Search").performClick()
        // The term has spaces around it, and the later waits look for the trimmed text.
        rule.onNode(hasSetTextAction()).performTextInput("  warehouse jobs in Phnom Penh ")
        // The IME action submits the search, which hands the term to the AI tab.
        rule.onNode(hasSetTextAction()).performImeAction()
        // The AI tab sends a handed-over prompt only while it is the shown tab.
        rule.await("the prompt sent by the AI tab") { backend.backend.requests().any { it.path == "/api/v1/job-agent/chat" } }
        rule.awaitText("warehouse jobs in Phnom Penh")

        // Recreating the activity checks that search history outlives the activity.
        rule.activityRule.scenario.recreate()
        rule.awaitText("Search")
        rule.onNodeWithText("Search").performClick()
        rule.awaitText("Search history")
        rule.onNodeWithText("warehouse jobs in Phnom Penh").assertExists()
    }

    @Test
    fun categoryFromTheStripListsItsJobsOnlyAndACityNarrowsThem() {
        // Sales is expected to cover the sales_rep and telesales tags, and every job with neither
        // tag must stay off the screen.
        val salesTags = setOf("sales_rep", "telesales")
        val otherTitles = backend.backend.jobs().filter { job -> job.tags.none { it in salesTags } }.map { it.title }
        rule.awaitText("Sales")
        rule.onNodeWithText("Sales").performClick()
        rule.awaitText("Sales Supervisor")
        // The function reference runs shown for each title from another category.
        rule.await("no job of another category") { otherTitles.none(::shown) }

        rule.onNodeWithText("City").performClick()
        rule.awaitText("Siem Reap")
        // Several nodes read Siem Reap, and the last one is clicked.
        rule.onAllNodesWithText("Siem Reap").onLast().performClick()
        rule.onNodeWithText("Confirm").performClick()
        // Applying the city leaves only the Siem Reap sales job, and the Sales category stays in
        // place.
        rule.await("only the Siem Reap sales job") { !shown("Sales Supervisor") }
        rule.onNodeWithText("Sales Executive (Siem Reap)").assertExists()
        rule.onNodeWithText("Sales").assertExists()
    }

    @Test
    fun aReopenedCategoryKeepsItsJobTypeTags() {
        rule.awaitText("Sales")
        rule.onNodeWithText("Sales").performClick()
        rule.awaitText("Telesales")
        // Espresso's back press leaves the category screen, and Search showing again marks the
        // Jobs tab.
        Espresso.pressBack()
        rule.awaitText("Search")
        rule.onNodeWithText("Sales").performClick()
        rule.awaitText("Sales Supervisor")
        // Telesales must show on the reopened screen as well as on the first visit.
        rule.awaitText("Telesales")
    }
}
