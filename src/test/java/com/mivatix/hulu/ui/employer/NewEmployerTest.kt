/*
 * Checks that a user with no company who opens the employer entry from the Profile tab lands on
 * the company info form, and that opening it created no company in the backend.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.mainActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user without a company who opens the Profile tab's employer entry. */
@RunWith(RobolectricTestRunner::class)
class NewEmployerTest {
    private val backend = StandInRule(username = "newboss")
    private val rule = mainActivityRule()

    /**
     * The backend rule is the outer one, so its setup runs before the activity rule's and its
     * teardown after it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    @Test
    fun aNewEmployerIsSentToCompanyInfo() {
        rule.onNodeWithText("Profile").performClick()
        rule.awaitText("My job posts")
        rule.onNodeWithText("My job posts").performClick()
        rule.awaitText("Company info")
        assertEquals(emptyList<Any>(), backend.backend.companies(backend.session!!.userId))
    }
}
