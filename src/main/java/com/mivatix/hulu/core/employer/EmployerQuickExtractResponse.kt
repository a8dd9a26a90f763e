/*
 * Carries one extraction outcome: a flag, optional chosen fields, candidate alternatives, reason
 * codes and optional error text.
 */
package com.mivatix.hulu.core.employer

data class EmployerQuickExtractResponse(
    val extracted: Boolean,
    val fields: EmployerQuickExtractFields?,
    val candidates: List<EmployerQuickExtractFields>,
    val reasonCodes: List<String>,
    val errorMessage: String?
)
