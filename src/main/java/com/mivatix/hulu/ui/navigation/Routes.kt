/*
 * Holds navigation route patterns whose {name} placeholders mark arguments, plus builder functions
 * that fill those placeholders to give concrete routes.
 */
package com.mivatix.hulu.ui.navigation

import android.net.Uri

/**
 * Route graph.
 */
object Routes {
    // Bottom-nav root
    const val tabs = "tabs"

    // First-level pushes
    const val search = "search"
    const val intention = "intention"
    const val detail = "detail/{jobId}"
    const val location = "location/{jobId}"
    const val companyInfo = "company-info"
    const val settings = "settings"
    const val login = "login"
    const val categoryJobs = "category-jobs/{categoryId}"
    const val feedback = "feedback"
    const val profileRecords = "profile-records/{tab}"

    // Employer flow
    const val employerJobs = "employer-jobs"
    const val postJobAi = "post-job-ai"
    const val postJobForm = "post-job-form"
    const val postJobAddress = "post-job-address"
    const val postJobSuccess = "post-job-success"

    /** Embedded web page. Title + url are both query args. */
    const val webView = "webview?title={title}&url={url}"

    /**
     * Each builder must mirror its pattern above: detail("42") gives "detail/42", filling {jobId}.
     */
    fun detail(jobId: String) = "detail/$jobId"
    fun location(jobId: String) = "location/$jobId"
    fun profileRecords(tab: String) = "profile-records/$tab"
    /**
     * The id is percent-encoded, so "a b/c" becomes "a%20b%2Fc" and stays one path segment.
     */
    fun categoryJobs(categoryId: String) = "category-jobs/${Uri.encode(categoryId)}"
    /**
     * Both values are encoded, so a url such as "x?a=1&b=2" keeps its & and = inside the url
     * argument.
     */
    fun webView(title: String, url: String): String =
        "webview?title=${Uri.encode(title)}&url=${Uri.encode(url)}"
}
