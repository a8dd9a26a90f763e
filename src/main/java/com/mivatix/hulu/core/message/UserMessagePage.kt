package com.mivatix.hulu.core.message

/** GET /messages 分页结果 */
data class UserMessagePage(
    val list: List<UserMessageItem>,
    val total: Int,
    val current: Int,
    val pageSize: Int,
)
