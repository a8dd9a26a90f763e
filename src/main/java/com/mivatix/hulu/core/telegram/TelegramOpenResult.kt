/*
 * Outcome of one open attempt: Telegram availability and whether any activity started.
 */
package com.mivatix.hulu.core.telegram

data class TelegramOpenResult(
    val isInstalled: Boolean,
    val isSuccess: Boolean,
)
