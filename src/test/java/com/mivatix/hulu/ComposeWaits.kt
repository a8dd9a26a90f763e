/*
 * Shared Compose test helpers. One is a MainActivity rule whose effects run on a
 * StandardTestDispatcher. The others are polling waits that alternate idling, a real sleep and a
 * matching step of the test clock. awaitText and awaitDescription wrap await with a query over the
 * unmerged semantics tree. On timeout, await fails with every text on screen in its message.
 */
package com.mivatix.hulu

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue

/**
 * The rule that starts MainActivity. Its effects resume on the test's main thread, as the app's do on
 * the main thread, instead of on the network thread that finished their call.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/**
 * Waits until [condition] holds: network replies arrive off the main thread, and the screens' delays
 * (polling) run on the test clock, which is moved on with the wall clock.
 */
fun ComposeTestRule.await(what: String, condition: () -> Boolean) {
    // At most 150 rounds of 100 ms real time plus 100 ms test time, so about 15 s in all before
    // giving up.
    repeat(150) {
        waitForIdle()
        if (condition()) return
        Thread.sleep(100)
        mainClock.advanceTimeBy(100)
    }
    // Collects the Text of every non-root node, so a timeout message shows what the screen held
    // instead.
    val shown = onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    // The condition is checked once more, so one that turned true after the last round still
    // passes.
    assertTrue("timed out waiting for $what; shown: $shown", condition())
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    await(text) { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.awaitDescription(description: String) =
    await(description) { onAllNodesWithContentDescription(description, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
