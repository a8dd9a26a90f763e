/*
 * With no saved session, MainActivity opens on the sign-in screen, and this checks that its four
 * sign-in buttons are displayed. A plain rule is used with no backend started, and nothing is
 * awaited, because the buttons come from the first composition.
 */
package com.mivatix.hulu

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutSessionShowsSignInChoices() {
        listOf("Continue with Facebook", "Continue with Telegram", "Continue with Google", "Test Sign In")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }
}
