/*
 * Feeds hand-written JSON through JobsApi's parsing extensions and checks the resulting models.
 * job() builds a minimal published job with id jd-7 and splices extra fields in before the closing
 * brace, so each test adds only what it checks. The tests cover ids on jobs and category trees,
 * requirement and responsibility text split into lists, and the relative posted label.
 */
package com.mivatix.hulu.core.jobs

import com.mivatix.hulu.ui.app.AppLanguage
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The backend's job and category objects as JobsApi parses them. */
@RunWith(RobolectricTestRunner::class)
class JobPostingParsingTest {
    /**
     * extra must begin with a comma, since it follows publish_status inside the object.
     */
    private fun job(extra: String) = JSONObject("""{"id":"jd-7","title":"Cashier","publish_status":"published"$extra}""")

    @Test
    fun jobAndCategoryIdsAreRead() {
        assertEquals("jd-7", job("").toJdResponse().toJobPosting(AppLanguage.ENGLISH).id)
        val categories = JSONObject(
            """{"max_depth":3,"items":[{"id":"g-1","group_name":{"en_US":"Retail"},"children":[{"id":"n-1","name":{"en_US":"Shop"}}]}]}"""
        ).toJobPositionCategoriesResponse()
        assertEquals("g-1", categories.items.single().id)
        assertEquals("n-1", categories.items.single().children.single().id)
        val hot = JSONObject("""{"items":[{"id":"h-1","name":{"en_US":"Driver"}}]}""").toHotJobPositionCategoriesResponse()
        assertEquals("h-1", hot.items.single().id)
        val configs = JSONObject("""{"items":[{"id":"c-1","name":{"en_US":"Cook"}}]}""").toHotJobPositionCategoryConfigsResponse()
        assertEquals("c-1", configs.items.single().id)
    }

    @Test
    fun requirementTextSplitsIntoItsLines() {
        // The expected lists below show requirements split at the newline and responsibilities at
        // the semicolon.
        val posting = job(""","requirements":"Speak English\nHave a motorbike","responsibilities":"Serve customers;Count cash"""")
            .toJdResponse().toJobPosting(AppLanguage.ENGLISH)
        assertEquals(listOf("Speak English", "Have a motorbike"), posting.requirements)
        assertEquals(listOf("Serve customers", "Count cash"), posting.responsibilities)
    }

    @Test
    fun postedAtLabelIsInTheAppLanguage() {
        // A timestamp from 2 h 5 min ago, written with a +07:00 offset; the expected label keeps
        // whole hours and drops the 5 minutes.
        val twoHoursAgo = OffsetDateTime.now(ZoneOffset.ofHours(7)).minusHours(2).minusMinutes(5)
        val posting = job(""","published_at":"$twoHoursAgo"""").toJdResponse().toJobPosting(AppLanguage.ENGLISH)
        assertEquals("2 hr ago", posting.publishedLabel)
    }
}
