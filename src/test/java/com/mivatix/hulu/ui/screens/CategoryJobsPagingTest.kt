/*
 * Seeds 24 approved telesales jobs through the employer API, shows CategoryJobsScreen for the
 * telesales category, and drives it with swipes. It counts the /api/v1/jds requests in the
 * backend's log to see when first and next pages are fetched. A request with a cursor is a next
 * page and one without is a first page. The locations query tells the city-filtered list from the
 * unfiltered one, which sends none. The selected cities live in a MutableState, so setting it
 * recomposes the screen with the new filter.
 */
package com.mivatix.hulu.ui.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.AppLocalizations
import com.mivatix.hulu.ui.theme.DodojobandroidTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryJobsPagingTest {
    private val standIn = StandInRule(username = "testjy")
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * locations null matches requests that carry no locations query at all, that is, the
     * unfiltered list.
     */
    private fun pages(locations: String?, next: Boolean) = standIn.backend.requests().count {
        it.path == "/api/v1/jds" && it.query["job_position_tags"] == "telesales" && it.query["locations"] == locations &&
            (it.query["cursor"] != null) == next
    }

    // Down swipes start mid-list, below the top bar, so that at the top they pull to refresh.
    private fun swipe(down: Boolean) = repeat(if (down) 24 else 12) {
        // There are twice as many down swipes as up ones, so the list first scrolls back to its
        // top and the last swipes pull to refresh.
        rule.onRoot().performTouchInput { if (down) swipeDown(startY = centerY, endY = bottom) else swipeUp() }
        // Lets each swipe settle, and any page load it starts begin, before the next swipe.
        rule.waitForIdle()
    }

    // With 25 telesales jobs (24 of them in Phnom Penh) each list has a second page of 20: it is
    // asked for after a scroll, again after a pull to refresh, and for a new city.
    @Test
    fun theListPagesAfterARefreshAndAfterACityChange() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        AppConfig.load(context)
        runBlocking {
            // n keeps each title distinct, and every job is created in KH-12 with the telesales
            // tag.
            repeat(24) { n ->
                val job = EmployerApi.publishJob(
                    context, AppLanguage.ENGLISH, null, "c-testjy", null, "Telesales agent $n", null, null, null, null,
                    "KH-12", null, listOf("telesales"), null, null, null, null, null, null, null, null, null, null, null,
                )
                // New jobs start pending, so each one is approved at once to make it appear in the
                // list.
                standIn.backend.review(job.id, approved = true)
            }
        }
        // A state read inside setContent, so changing it from the test recomposes the screen with
        // new selectedCityIds.
        val cityIds = mutableStateOf(emptySet<String>())
        rule.setContent {
            DodojobandroidTheme {
                CategoryJobsScreen(
                    copy = AppLocalizations.of(AppLanguage.ENGLISH),
                    language = AppLanguage.ENGLISH,
                    analytics = FirebaseAnalytics.getInstance(context),
                    categoryId = "telesales",
                    selectedCityIds = cityIds.value,
                    selectedCities = emptyList(),
                    jobPositionDictionary = emptyList(),
                    jobTypeTree = emptyList(),
                    hotJobPositions = emptyList(),
                    hotJobCategoryConfigs = emptyList(),
                    favorites = emptyList(),
                    onBack = {},
                    onOpenCityPicker = {},
                    onOpenDetail = {},
                    onToggleSave = {},
                )
            }
        }
        rule.await("the first page") { pages(null, next = false) == 1 }
        swipe(down = false)
        rule.await("the next page") { pages(null, next = true) == 1 }
        swipe(down = true)
        // More than one first-page request shows that the refresh loaded the list again from its
        // start.
        rule.await("a refresh") { pages(null, next = false) > 1 }
        swipe(down = false)
        // Two next-page requests, one before the refresh and one after, show that the refresh
        // reset the cursor and paging started over.
        rule.await("the next page after the refresh") { pages(null, next = true) == 2 }

        // Changes the state on the UI thread once Compose is idle.
        rule.runOnIdle { cityIds.value = setOf("KH-12") }
        rule.await("the list for the city") { pages("KH-12", next = false) == 1 }
        swipe(down = false)
        rule.await("its next page") { pages("KH-12", next = true) == 1 }
    }
}
