/*
 * Drives the posted jobs of the employer testjy from the Profile tab: filtering by a status chip,
 * taking a job offline, deleting one, and saving company info with a cropped logo and a city.
 * Where it applies, each action is checked three ways: the backend's stored job or company, the
 * list on screen, and the count on the Profile entry. The seed data gives four posted jobs, so the
 * count starts at 4 and a known seed title marks the list as open.
 */
package com.mivatix.hulu.ui.employer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.mainActivityRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The seed employer `testjy` (a company and four posted jobs) from the Profile tab's entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EmployerTest {
    private val backend = StandInRule(username = "testjy")
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * Needs a single node that carries both the entry label and the count, so the count must be
     * merged into the same node as My job posts.
     */
    private fun awaitEntryCount(count: Int) =
        rule.await("the entry's count $count") {
            rule.onAllNodes(hasText("My job posts") and hasText("$count")).fetchSemanticsNodes().isNotEmpty()
        }

    private fun openMyPostedJobs() {
        rule.onNodeWithText("Profile").performClick()
        awaitEntryCount(4)
        rule.onNodeWithText("My job posts").performClick()
        rule.awaitText("前台接待")
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aStatusChipFiltersMyPostedJobs() {
        openMyPostedJobs()
        // Several nodes read Closed, and the first one is clicked as the chip.
        rule.onAllNodesWithText("Closed").onFirst().performClick()
        // Two seed titles must disappear while the closed job's title stays.
        rule.await("only closed jobs") { !shown("销售助理") && !shown("仓库文员") && shown("送货司机") }
        // The last my-posted request must carry status closed, so the filter is applied by the
        // server and not only on screen.
        assertEquals("closed", backend.backend.requests().last { it.path == "/api/v1/jds/my-posted" }.query["status"])
    }

    @Test
    fun takingAJobOfflineAndDeletingOneChangeTheBackendTheListAndTheCount() {
        openMyPostedJobs()
        // Only jd-1031 can be taken offline, so once it is offline no Take offline button remains.
        rule.onNodeWithText("Take offline").performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.await("jd-1031 offline") { backend.backend.job("jd-1031")?.status == "offline" }
        rule.await("no job left to take offline") { !shown("Take offline") }

        // The first card is the latest updated job, jd-1032.
        rule.onAllNodesWithText("Delete").onFirst().performClick()
        rule.onNodeWithText("Confirm").performClick()
        // A deleted job is gone from the backend entirely.
        rule.await("jd-1032 deleted") { backend.backend.job("jd-1032") == null }
        rule.await("jd-1032 off the list") { !shown("仓库文员") }

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // The entry's count drops from 4 to 3 after the delete, while the offline job still
        // counts.
        awaitEntryCount(3)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun companyInfoSavesTheCroppedLogoAndTheCity() {
        // Native graphics mode on this test lets the 300 by 200 bitmap be written as a real PNG
        // for the crop.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val picked = File(context.cacheDir, "logo.png")
        picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openMyPostedJobs()
        rule.onNodeWithText("Company").performClick()
        rule.awaitText("Company info")

        rule.onNodeWithContentDescription("Company logo").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        val pickedUri = FileProvider.getUriForFile(context, "com.mivatix.hulu.fileprovider", picked)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pickedUri))
        val cropConfirm = hasText("Confirm") and hasClickAction()
        rule.await("the crop ready") { rule.onAllNodes(cropConfirm).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(cropConfirm).performClick()
        // The crop screen must close before the city field can be reached.
        rule.await("the crop closed") { !shown("Crop image") }

        // Doun Penh is the company's current city in the field, and clicking it opens the picker.
        rule.onNodeWithText("Doun Penh").performClick()
        rule.awaitText("Hot")
        rule.onNodeWithText("Hot").performClick()
        rule.onAllNodesWithText("Siem Reap").onLast().performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("Save").performClick()
        val userId = backend.session!!.userId
        // KH-17 is what the backend stores for the Siem Reap pick, and single() also requires
        // exactly one company.
        rule.await("the company's city") { backend.backend.companies(userId).single().location == "KH-17" }
        val upload = backend.backend.uploads().single()
        // The logo URL is the backend's /files path plus the path of the single upload.
        assertEquals("${backend.backend.baseUrl}/files/${upload.filePath}", backend.backend.companies(userId).single().logoUrl)
    }
}
