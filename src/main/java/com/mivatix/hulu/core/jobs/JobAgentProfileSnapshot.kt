/*
 * Groups a nullable raw summary with city, job-type and keyword lists; equality compares all four
 * fields.
 */
package com.mivatix.hulu.core.jobs

data class JobAgentProfileSnapshot(
    val rawSummary: String?,
    val cities: List<String>,
    val jobTypes: List<String>,
    val keywords: List<String>
)
