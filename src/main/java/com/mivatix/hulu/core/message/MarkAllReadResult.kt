package com.mivatix.hulu.core.message

/** POST /messages/read-all 成功后 data.updated_count */
data class MarkAllReadResult(
    val updatedCount: Int,
)
