package com.mivatix.hulu.core.jobs

/**
 * 分享信息。
 */
data class JdShareInfoResponse(
    val shareLink: String?,
    val shareTitle: String?,
)
