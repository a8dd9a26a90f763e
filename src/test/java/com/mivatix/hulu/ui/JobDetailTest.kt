package com.mivatix.hulu.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.mainActivityRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The job detail and job location screens, opened from the Jobs tab against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class JobDetailTest {
    private val backend = StandInRule(username = "detail-seeker")
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    private val userId get() = backend.session!!.userId

    /** Opens jd-1001 (a chef's job in Sihanoukville; the company's phone 0961234401 is Smart's). */
    private fun openChefJob() {
        rule.awaitText("中餐厨师")
        rule.onAllNodesWithText("中餐厨师").onFirst().performClick()
        rule.awaitText("酒店中餐厅招聘中餐厨师，川菜、粤菜均可。")
    }

    private fun nextStartedIntent(): Intent? = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun openingAJobShowsItsDetailsAndRecordsTheView() {
        openChefJob()
        rule.onNodeWithText("1. 负责热菜出品").assertExists()
        rule.onNodeWithText("Ekareach St, Sangkat 2, Sihanoukville").assertExists()
        rule.onNodeWithText("$1000-$1500/month").assertExists()
        assertEquals(listOf("jd-1001"), backend.backend.viewed(userId))
    }

    @Test
    fun savingFromTheDetailShowsInTheProfileCounts() {
        openChefJob()
        rule.onNodeWithText("Save").performClick()
        rule.await("the favourite") { backend.backend.favorites(userId) == listOf("jd-1001") }
        Espresso.pressBack()
        rule.awaitText("Profile")
        rule.onNodeWithText("Profile").performClick()
        rule.await("one saved job") { rule.onAllNodes(hasText("Saved") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aReportIsSentOnlyWithAReason() {
        openChefJob()
        rule.onNodeWithText("Report").performClick()
        rule.awaitText("Fake job")
        rule.onNodeWithText("Submit report").performClick()
        rule.waitForIdle()
        assertTrue(backend.backend.feedbacks().isEmpty())
        rule.onNodeWithText("Fake job").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("  asks for a deposit ")
        rule.onNodeWithText("Submit report").performClick()
        rule.await("the report") { backend.backend.feedbacks().isNotEmpty() }
        val report = backend.backend.feedbacks().single()
        assertEquals(listOf("jd_complaint", "jd-1001", "fake_job", "asks for a deposit"),
            listOf(report.category, report.targetId, report.complaintTypeCode, report.content))
        rule.await("the dialog closed") { rule.onAllNodesWithText("Report job").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun callingOffersTheNumberWithItsCarrierAndDials() {
        openChefJob()
        rule.onNodeWithText("Call now").performClick()
        rule.awaitText("0961234401")
        rule.onNodeWithText("SM").assertExists()
        assertEquals(listOf("jd-1001"), backend.backend.contacted(userId))
        rule.onNodeWithText("Call").performClick()
        val dial = nextStartedIntent()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0961234401", dial.dataString)
    }

    @Test
    fun telegramOpensTheContactsLink() {
        openChefJob()
        rule.onNodeWithText("Telegram").performClick()
        rule.await("the Telegram link") { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertEquals("tg://resolve?domain=goldendragon_hr", nextStartedIntent()!!.dataString)
    }

    @Test
    fun shareSendsTheTitleAndLink() {
        openChefJob()
        rule.onNodeWithText("Share").performClick()
        val chooser = nextStartedIntent()!!
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("中餐厨师\n${backend.backend.baseUrl}/share/jds/jd-1001", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun locationShowsTheAddressAndOpensAMapsApp() {
        openChefJob()
        rule.onNodeWithText("Ekareach St, Sangkat 2, Sihanoukville").performClick()
        rule.awaitText("Work location")
        rule.onNodeWithText("Ekareach St, Sangkat 2, Sihanoukville").assertExists()
        rule.onNodeWithText("Open in Google Maps").performClick()
        val view = nextStartedIntent()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("geo:0,0?q=10.627,103.5177(Ekareach St, Sangkat 2, Sihanoukville)", Uri.decode(view.dataString))
    }
}
