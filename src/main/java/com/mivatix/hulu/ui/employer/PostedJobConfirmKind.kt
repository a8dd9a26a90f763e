package com.mivatix.hulu.ui.employer

/**
 * The two confirmations a posted-job card can ask for.
 */
internal enum class PostedJobConfirmKind { Offline, Delete }
