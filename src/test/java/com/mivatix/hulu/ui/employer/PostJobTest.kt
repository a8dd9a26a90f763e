/*
 * Drives the employer's job-post flow on a fixed 411×891 dp screen, starting from the Profile
 * tab's job-post list. It fills a post either from pasted text that the backend's extract-fields
 * route reads, or by hand. Each test then checks both what the screen shows and what the backend
 * stored. The helpers share one pattern: click, then wait for a text that proves the next screen
 * has loaded before the next step touches it. The checks read the backend's job store and its
 * request log, found through the logged-in session's user id.
 */
package com.mivatix.hulu.ui.employer

import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.mainActivityRule
import com.mivatix.hulu.standin.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The seed employer `testjy` (a company at Vattanac Capital and four posted jobs) posts and edits jobs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PostJobTest {
    private val backend = StandInRule(username = "testjy")
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    private val companyAddress = "66 Preah Monivong Blvd, Wat Phnom, Doun Penh, Phnom Penh"

    /**
     * Ends by waiting on a seed job's title, so the list's data has loaded and not just its
     * header.
     */
    private fun openMyPostedJobs() {
        rule.onNodeWithText("Profile").performClick()
        rule.awaitText("My job posts")
        rule.onNodeWithText("My job posts").performClick()
        rule.awaitText("前台接待")
    }

    /**
     * Needs the job-post list on screen, since that is where "Post a job" is found.
     */
    private fun startNewPostByHand() {
        rule.onNodeWithText("Post a job").performClick()
        rule.awaitText("Fill in by hand")
        rule.onNodeWithText("Fill in by hand").performClick()
        rule.awaitText("Publish")
    }

    /**
     * Matches the editable field labelled "Job title", not a plain label, and replaces its text,
     * so a prefilled title from an edit is overwritten. Waiting for "Submitted" and then the title
     * means the backend accepted the post.
     */
    private fun publish(title: String) {
        rule.onNode(hasText("Job title") and hasSetTextAction()).performTextReplacement(title)
        rule.onNodeWithText("Publish").performClick()
        rule.awaitText("Submitted")
        rule.awaitText(title)
    }

    /**
     * single throws when the user has no job, or more than one job, with this title, so every test
     * publishes distinct titles. It also needs a logged-in session because of the !!.
     */
    private fun myJob(title: String): Job =
        backend.backend.jobs().single { it.ownerId == backend.session!!.userId && it.title == title }

    /**
     * Reads the latest toast through Robolectric's shadow, taking the text of the first TextView
     * child of the toast's view. It gives null when no toast was shown or the view is not laid out
     * that way.
     */
    private fun latestToast(): String? =
        ((ShadowToast.getLatestToast()?.view as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString()

    /**
     * Counts calls to the publish route, so a form refused on the device shows as zero.
     */
    private fun publishRequests() = backend.backend.requests().count { it.path == "/api/v1/jds/publish" }

    @Test
    fun pastedTextFillsTheFormAndPublishesAJobWithTheExtractedFields() {
        openMyPostedJobs()
        rule.onNodeWithText("Post a job").performClick()
        rule.awaitText("Recognize")
        rule.onNodeWithText("Recognize").performClick()
        // An empty paste is refused on the device with a toast, and no extract request reaches the
        // backend.
        assertEquals("Please paste or enter the job details first", latestToast())
        assertTrue(backend.backend.requests().none { it.path == "/api/v1/jds/extract-fields" })

        rule.onNode(hasSetTextAction()).performTextInput(
            "Hiring: Cashier\nSalary: $300-400 per month\nRequirements: Speaks Khmer and English\nContact: 012 345 678",
        )
        rule.onNodeWithText("Recognize").performClick()
        // The form opens already filled from the fields that extract-fields returned.
        rule.awaitText("Publish")
        // No address in the text: the company's fills it.
        rule.awaitText(companyAddress)
        rule.onNodeWithText("Publish").performClick()
        rule.awaitText("Submitted")
        rule.awaitText("Cashier")

        // A newly published job is stored as pending until it is reviewed.
        val job = myJob("Cashier")
        assertEquals("pending", job.status)
        // 300 and 400 are the two numbers of the Salary line, and "month" comes from its "per
        // month" wording. The requirements are the text after the "Requirements:" header.
        assertEquals(listOf(300, 400, "month", "Speaks Khmer and English"), listOf(job.salaryMin, job.salaryMax, job.salaryTimeUnit, job.requirements))
        assertEquals(listOf(companyAddress, "pl-pp-vattanac"), listOf(job.address?.text, job.address?.placeId))

        rule.onNodeWithText("View my job posts").performClick()
        // Waits until the list shows the new job and at least three "Under review" labels.
        rule.await("the new job listed under review") {
            rule.onAllNodesWithText("Cashier").fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodesWithText("Under review").fetchSemanticsNodes().size >= 3
        }
        // Going back returns to Profile, whose job-post entry now counts 5: the seed's four jobs
        // plus this one.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.await("the entry's count 5") {
            rule.onAllNodes(hasText("My job posts") and hasText("5")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aJobFilledByHandIsRefusedWithoutATitleAndPublishedWithOne() {
        openMyPostedJobs()
        startNewPostByHand()
        // Waits for the prefilled company address, so the whole form is on screen before Publish
        // is tried without a title.
        rule.awaitText(companyAddress)
        rule.onNodeWithText("Publish").performClick()
        assertEquals("Please enter the job title", latestToast())
        // The missing title stops the post on the device, before any publish request is sent.
        assertEquals(0, publishRequests())

        publish("Shop assistant")
        val job = myJob("Shop assistant")
        // With no address chosen, the job takes its location code and place id from the company.
        assertEquals(listOf("pending", "KH-1202", "pl-pp-vattanac"), listOf(job.status, job.location, job.address?.placeId))
    }

    @Test
    fun aPlaceSearchedOnTheAddressScreenBecomesTheJobsAddress() {
        openMyPostedJobs()
        startNewPostByHand()
        rule.awaitText(companyAddress)
        // Tapping the prefilled address opens the address screen.
        rule.onNodeWithText(companyAddress).performClick()
        // The places near the company's city are listed first.
        rule.awaitText("Independence Monument")
        rule.onNode(hasSetTextAction()).performTextInput("AEON Sen Sok")
        // The keyboard's action key runs the search for the typed text.
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.await("only the searched place") {
            rule.onAllNodesWithText("Independence Monument").fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithText("AEON Mall Sen Sok City").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("AEON Mall Sen Sok City").performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.awaitText("Street 1003, Phnom Penh Thmey, Sen Sok, Phnom Penh")

        publish("Mall cleaner")
        val address = myJob("Mall cleaner").address!!
        // The source, place id and coordinates all come from the place picked in the search
        // results.
        assertEquals(listOf("google_maps", "pl-pp-aeon2", 11.6016, 104.8899), listOf(address.source, address.placeId, address.latitude, address.longitude))
    }

    @Test
    fun anEditedJobKeepsItsIdWithTheNewTitleAndTheNextNewJobIsANewOne() {
        openMyPostedJobs()
        // The first card is the latest updated job, jd-1032.
        rule.onAllNodesWithText("Edit").onFirst().performClick()
        rule.awaitText("Edit job")
        rule.awaitText("仓库文员")
        publish("仓库管理员")
        // Publishing from the edit screen updates jd-1032 itself, rather than adding a new job.
        assertEquals("仓库管理员", backend.backend.job("jd-1032")?.title)

        // After an edit, "Post another job" must start a blank post. The checks below show it does
        // not overwrite jd-1032 again.
        rule.onNodeWithText("Post another job").performClick()
        rule.awaitText("Fill in by hand")
        rule.onNodeWithText("Fill in by hand").performClick()
        rule.awaitText("Publish")
        publish("叉车司机")
        assertEquals("仓库管理员", backend.backend.job("jd-1032")?.title)
        assertNotEquals("jd-1032", myJob("叉车司机").id)
    }
}
