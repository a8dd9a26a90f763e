/*
 * Pairs one section title with the interaction records listed under it.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.core.jobs.JdInteractionRecord

internal data class RecordsSection(
    val title: String,
    val records: List<JdInteractionRecord>
)
