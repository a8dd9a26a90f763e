/*
 * Holds one language's set of placeholder job-posting texts and salary-rate suffixes;
 * JobPostingFallbacks.of builds one for each AppLanguage.
 */
package com.mivatix.hulu.ui.app

data class JobPostingFallbackCopy(
    val emptyDetail: String,
    val unknownCity: String,
    val untitledJob: String,
    val defaultEmployer: String,
    val emptyDescription: String,
    val defaultRecruiter: String,
    val matchedReason: String,
    val negotiableSalary: String,
    val salaryPerMonth: String,
    val salaryPerDay: String,
    val salaryPerHour: String,
    val emptyRequirements: String
)
