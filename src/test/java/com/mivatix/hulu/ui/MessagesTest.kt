/*
 * Checks, for the employer testjy, that opening an unread message marks it read on the backend and
 * that Mark all as read clears the rest. After each UI step the test compares the backend's list
 * of unread related ids with what it expects. The qualifiers fix the window size, so the layout is
 * the same on every run.
 */
package com.mivatix.hulu.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.mainActivityRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Messages tab of the seed employer `testjy`, whose messages are about the reviews of its jobs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessagesTest {
    private val backend = StandInRule(username = "testjy")
    private val rule = mainActivityRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    @Test
    fun openingAnUnreadMessageMarksItReadAndMarkAllReadClearsTheRest() {
        // jd-1032's approval adds a second unread message beside jd-1033's rejection.
        backend.backend.review("jd-1032", approved = true)
        // unread() queries the backend each time it runs, so every await re-reads the current
        // state. It returns the relatedId of each unread message, such as jd-1032.
        val userId = backend.session!!.userId
        fun unread() = backend.backend.messages(userId).filter { !it.isRead }.map { it.relatedId }

        // Combining the text with hasClickAction matches only the clickable Messages entry, not
        // any other node with that text.
        rule.onNode(hasText("Messages") and hasClickAction()).performClick()
        rule.awaitText("职位审核未通过")
        rule.onNodeWithText("职位审核未通过").performClick()
        // Only jd-1032 should stay unread, which shows that the tapped jd-1033 message was marked
        // read and nothing else was.
        rule.await("jd-1033's message read") { unread() == listOf("jd-1032") }
        // A job message opens my posted jobs.
        rule.awaitText("仓库文员")

        // Goes back through the dispatcher on the UI thread, from the posted jobs screen to the
        // message list.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.awaitText("Mark all as read")
        rule.onNodeWithText("Mark all as read").performClick()
        // The wait passes only once the backend holds no unread message for the user.
        rule.await("no unread message") { unread().isEmpty() }
    }
}
