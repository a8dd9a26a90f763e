/*
 * Shows JobsScreen with no filters and scrolls it until a next page is fetched. It then selects
 * three cities and checks that the filtered list asks for its first and second pages once each,
 * and for nothing after its end. Requests are read from the backend's log. filtered() matches the
 * locations query exactly, so the screen must send the codes comma-joined in the order they were
 * set.
 */
package com.mivatix.hulu.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitDescription
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.AppLocalizations
import com.mivatix.hulu.ui.theme.DodojobandroidTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsScreenPagingTest {
    private val standIn = StandInRule()
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * Every list request, filtered or not, in the order the backend logged them.
     */
    private fun jdsRequests() = standIn.backend.requests().filter { it.path == "/api/v1/jds" }

    private fun filtered() = jdsRequests().filter { it.query["locations"] == "KH-12,KH-1830103,KH-17" }

    /**
     * Twelve upward swipes, each followed by waiting for idle so that page loads can start between
     * them.
     */
    private fun scrollDown() = repeat(12) {
        rule.onRoot().performTouchInput { swipeUp() }
        rule.waitForIdle()
    }

    // A city change starts a new list; scrolling it pages with the filter and stops after the last page.
    @Test
    fun afterACityChangeTheFilteredListPagesToItsEnd() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        AppConfig.load(context)
        val cityIds = mutableStateOf(emptySet<String>())
        rule.setContent {
            DodojobandroidTheme {
                JobsScreen(
                    modifier = Modifier.fillMaxSize(),
                    copy = AppLocalizations.of(AppLanguage.ENGLISH),
                    language = AppLanguage.ENGLISH,
                    analytics = FirebaseAnalytics.getInstance(context),
                    selectedCityIds = cityIds.value,
                    selectedJobTypeIds = emptySet(),
                    isJobTypeLoading = false,
                    jobPositionDictionary = emptyList(),
                    jobTypeTree = emptyList(),
                    hotJobPositions = emptyList(),
                    hotJobCategoryConfigs = emptyList(),
                    selectedCities = emptyList(),
                    selectedJobTypes = emptyList(),
                    favorites = emptyList(),
                    onShowLanguageChange = {},
                    onOpenCityPicker = {},
                    onOpenJobTypePicker = {},
                    onApplyJobTypeSelection = {},
                    onOpenSearch = {},
                    onOpenCategory = {},
                    onOpenDetail = {},
                    onToggleSave = {},
                )
            }
        }
        // The first page may come from the screen's memory of an earlier list; scrolling pages it.
        rule.awaitDescription("Save")
        scrollDown()
        // A request with a cursor shows that the unfiltered list paged past its first page.
        rule.await("the next page") { jdsRequests().any { it.query["cursor"] != null } }
        // 30 seed jobs lie in these cities: two pages of 20.
        rule.runOnIdle { cityIds.value = setOf("KH-12", "KH-1830103", "KH-17") }
        // The city change starts a new list, so exactly one filtered first-page request is sent.
        rule.await("the filtered list") { filtered().size == 1 }
        scrollDown()
        // Scrolling the filtered list fetches its second page once.
        rule.await("its next page") { filtered().size == 2 }
        scrollDown()
        // Scrolls again and polls for about a second (10 × 100 ms), so any third-page request
        // would be logged before the check.
        repeat(10) { rule.waitForIdle(); Thread.sleep(100) }

        val filtered = filtered()
        // Two requests, 20 jobs and then the last 10, show that paging stopped at the end of the
        // list: the first without a cursor, the second with one.
        assertEquals(2, filtered.size)
        assertEquals(null, filtered[0].query["cursor"])
        assertNotNull(filtered[1].query["cursor"])
    }
}
