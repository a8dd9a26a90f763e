/*
 * Holds the code and error values of an OAuth callback, each possibly null.
 */
package com.mivatix.hulu.ui.app

internal data class TelegramOAuthCallback(val code: String?, val error: String?)
