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
import com.mivatix.hulu.standin.StandInBackend
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.AppLocalizations
import com.mivatix.hulu.ui.theme.DodojobandroidTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsScreenPagingTest {
    @get:Rule
    val rule = createComposeRule()
    private val backend = StandInBackend.start()

    @After
    fun stop() = backend.stop()

    private fun jdsRequests() = backend.requests().filter { it.path == "/api/v1/jds" }

    private fun awaitRequests(count: Int) {
        repeat(100) {
            if (jdsRequests().size >= count) return
            rule.waitForIdle()
            Thread.sleep(100)
        }
        assertTrue("expected $count list requests, got ${jdsRequests()}", jdsRequests().size >= count)
    }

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
        awaitRequests(1)
        scrollDown()
        awaitRequests(2)
        // 30 seed jobs lie in these cities: two pages of 20.
        rule.runOnIdle { cityIds.value = setOf("KH-12", "KH-1830103", "KH-17") }
        awaitRequests(3)
        scrollDown()
        awaitRequests(4)
        scrollDown()
        repeat(10) { rule.waitForIdle(); Thread.sleep(100) }

        val filtered = jdsRequests().filter { it.query["locations"] == "KH-12,KH-1830103,KH-17" }
        assertEquals(2, filtered.size)
        assertEquals(null, filtered[0].query["cursor"])
        assertNotNull(filtered[1].query["cursor"])
    }
}
