/*
 * Exercises the Profile tab of the user dara: the Chatted, Viewed and Saved record lists, paging
 * through saved records, the editor's nickname and cropped avatar, feedback, and the Telegram
 * entry. Records are made by calling JobsApi directly inside runBlocking before the tab opens, so
 * the UI shows what the backend already holds. Native graphics mode lets real bitmaps be encoded
 * and decoded, which the avatar check needs to measure the crop. Each result is then checked
 * against the backend's stored data or its request log.
 */
package com.mivatix.hulu.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.mainActivityRule
import com.mivatix.hulu.ui.app.AppLanguage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Profile tab's entries, from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    private val backend = StandInRule(username = "dara")
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * The application context used by the JobsApi calls and by the picked-file setup.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val english = AppLanguage.ENGLISH
    private val userId get() = backend.session!!.userId

    /**
     * Opens the Profile tab and waits until dara is drawn, so the clicks that follow find the
     * tab's entries.
     */
    private fun openProfile() {
        rule.onNodeWithText("Profile").performClick()
        rule.awaitText("dara")
    }

    @Test
    fun eachRecordsTabListsTheUsersRecordsOfThatKind() {
        // Each call makes one kind of record: the test expects jd-1005's contact to list under
        // Chatted, jd-1009's detail under Viewed, and jd-1012 under Saved. runBlocking finishes
        // all three before the tab is opened.
        runBlocking {
            JobsApi.getJdContact(context, english, "jd-1005")
            JobsApi.getJdDetail(context, english, "jd-1009")
            JobsApi.favoriteJd(context, english, "jd-1012")
        }
        openProfile()
        rule.onNodeWithText("Chatted").performClick()
        rule.awaitText("Restaurant Waiter (Phnom Penh branch)")
        // A record made during the test is grouped under Today.
        rule.onNodeWithText("Today").assertExists()
        // The viewed job must not show in the Chatted list.
        rule.onNodeWithText("Sales Supervisor").assertDoesNotExist()

        rule.onNodeWithText("Viewed").performClick()
        rule.awaitText("Sales Supervisor")
        rule.onNodeWithText("Restaurant Waiter (Phnom Penh branch)").assertDoesNotExist()

        rule.onNodeWithText("Saved").performClick()
        rule.awaitText("Sales Executive (Siem Reap)")
        rule.onNodeWithText("Sales Supervisor").assertDoesNotExist()
    }

    @Test
    fun savedRecordsPageOnAtTheEndOfTheList() {
        // Twelve favourites are saved in order from jd-1001 to jd-1012. The newest is drawn first,
        // and jd-1001's title is reached only after a second page loads.
        val saved = (1001..1012).map { "jd-$it" }
        runBlocking { saved.forEach { JobsApi.favoriteJd(context, english, it) } }
        val oldest = backend.backend.job(saved.first())!!.title
        openProfile()
        rule.onNodeWithText("Saved").performClick()
        rule.awaitText(backend.backend.job(saved.last())!!.title)
        // Scrolling to index 10 should trigger the second request to the favorited endpoint.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        rule.await("the second page") { backend.backend.requests().count { it.path.endsWith("/interactions/favorited") } == 2 }
        // Index 12 exists only once the second page's rows are added, so the scroll is retried
        // until it stops throwing.
        rule.await("the oldest record") { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(12) }.isSuccess }
        rule.awaitText(oldest)
    }

    @Test
    fun newNicknameAndCroppedAvatarReachTheBackendAndTheProfileTab() {
        val picked = File(context.cacheDir, "picked.png")
        // A 300 by 200 red PNG in the cache directory.
        picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Shared through the app's FileProvider authority, so the picker result carries a content
        // URI.
        val pickedUri = FileProvider.getUriForFile(context, "com.mivatix.hulu.fileprovider", picked)
        openProfile()
        rule.onNodeWithText("dara").performClick()
        rule.onNodeWithTag("profile_editor_avatar").performClick()
        // The avatar tap must start an ACTION_GET_CONTENT picker. Its result is then fed back by
        // hand with the PNG's URI.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pickedUri))

        rule.awaitText("Crop image")
        val cropConfirm = hasText("Confirm") and hasClickAction()
        // hasClickAction narrows the match, so the wait ends only when a clickable Confirm is
        // drawn on the crop screen.
        rule.await("the crop ready") { rule.onAllNodes(cropConfirm).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(cropConfirm).performClick()
        // The cropped image is uploaded as soon as the crop is confirmed, before the nickname is
        // saved.
        rule.await("the upload") { backend.backend.uploads().any { it.bytes != null } }
        rule.onNode(hasSetTextAction() and hasText("dara")).performTextReplacement("Dara Sok")
        // The editor's Confirm is polled until it is enabled, which marks the upload as finished.
        rule.await("the upload finished") { runCatching { rule.onNodeWithText("Confirm").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Confirm").performClick()

        rule.await("the saved nickname") { backend.backend.user(userId)!!.nickname == "Dara Sok" }
        rule.await("the sheet closed") { rule.onAllNodesWithTag("profile_editor_avatar").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Dara Sok").assertExists()
        // single() also fails the test unless the flow made exactly one upload.
        val upload = backend.backend.uploads().single()
        val user = backend.backend.user(userId)!!
        assertEquals("${backend.backend.baseUrl}/files/${upload.filePath}", user.avatarUrl)
        val avatar = BitmapFactory.decodeByteArray(upload.bytes, 0, upload.bytes!!.size)
        // The 300 by 200 pick arrives as a 1080 by 1080 image, so the crop both squares and scales
        // it.
        assertEquals(1080, avatar.width)
        assertEquals(1080, avatar.height)
        // The Profile tab then fetches the avatar from the backend's /files path.
        rule.await("the Profile tab's avatar") { backend.backend.requests().any { it.path == "/files/${upload.filePath}" } }
    }

    @Test
    fun feedbackReachesTheBackendAndAnEmptyOneCannotBeSent() {
        openProfile()
        rule.onNodeWithText("Feedback").performClick()
        rule.awaitText("Please describe your feedback")
        rule.onNodeWithText("Submit").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // Whitespace alone still leaves Submit disabled, and the click must send nothing; the
        // single-item list checked below confirms that.
        rule.onNodeWithText("Submit").assertIsNotEnabled().performClick()

        // The surrounding spaces are trimmed before sending, so the backend stores The map is
        // slow.
        rule.onNode(hasSetTextAction()).performTextReplacement("  The map is slow  ")
        rule.onNodeWithText("Submit").performClick()
        rule.awaitText("Feedback submitted successfully. Thanks for your feedback.")
        assertEquals(listOf("The map is slow"), backend.backend.feedbacks(userId).map { it.content })
        // Settings being drawn again shows that the app went back to the Profile tab.
        rule.await("back on the Profile tab") { rule.onAllNodesWithText("Settings").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun telegramGroupEntryOpensTheConfiguredLink() {
        openProfile()
        rule.awaitText("Join Telegram group")
        rule.onNodeWithText("Join Telegram group").performClick()
        // The entry starts an activity whose URI uses the tg scheme and names the group in the
        // domain query parameter.
        val opened = shadowOf(rule.activity).nextStartedActivity.data!!
        assertEquals("tg", opened.scheme)
        assertEquals("hulu_standin_group", opened.getQueryParameter("domain"))
        // The group value comes through the app-config request, which must have been made.
        assertTrue(backend.backend.requests().any { it.path == "/api/v1/app-config" })
    }
}
