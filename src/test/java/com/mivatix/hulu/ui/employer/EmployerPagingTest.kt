/*
 * Checks that the employer's list of posted jobs loads a second page on scroll. Before the
 * activity starts, a rule placed inside the backend rule creates a company and 21 jobs through the
 * backend's HTTP API with the session's token, one more than the page size of 20 that the test
 * requests. The test reads both pages from the API to learn which title heads each page, then
 * scrolls the list until the second page's first title shows.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.mivatix.hulu.StandInRule
import com.mivatix.hulu.await
import com.mivatix.hulu.awaitText
import com.mivatix.hulu.mainActivityRule
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An employer with more posted jobs than one page holds. */
@RunWith(RobolectricTestRunner::class)
class EmployerPagingTest {
    private val backend = StandInRule(username = "bigboss")
    private val rule = mainActivityRule()

    /** The employer's company and 21 jobs, made through the backend's API before the app starts. */
    private val postedJobs = object : ExternalResource() {
        // Runs between the backend and the activity, so the jobs exist when the app first asks for
        // them. The company is posted before the jobs.
        override fun before() {
            call("POST", "/api/v1/companies", JSONObject().put("full_name", "Big Boss Trading"))
            repeat(21) { call("POST", "/api/v1/jds/publish", JSONObject().put("title", "Job ${it + 1}")) }
        }
    }

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(postedJobs).around(rule)

    /**
     * Sends one request with the session's Bearer token and returns the data object of the JSON
     * reply. A body switches on doOutput and the JSON content type before it is written. Reading
     * inputStream sends the request and throws on an error status.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(backend.backend.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer ${backend.session!!.token}")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONObject("data")
    }

    @Test
    fun scrollingMyPostedJobsLoadsTheNextPage() {
        // The first page holds 20 jobs and the second page holds the one left over.
        val pages = (1..2).map { call("GET", "/api/v1/jds/my-posted?current=$it&pageSize=20").getJSONArray("list") }
        rule.onNodeWithText("Profile").performClick()
        rule.awaitText("My job posts")
        rule.onNodeWithText("My job posts").performClick()
        rule.awaitText(pages[0].getJSONObject(0).getString("title"))
        // Index 19 is the first page's last row. Index 20 exists only after the next page is
        // appended, so that scroll is retried.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        rule.await("the 21st job") { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(20) }.isSuccess }
        rule.awaitText(pages[1].getJSONObject(0).getString("title"))
    }
}
