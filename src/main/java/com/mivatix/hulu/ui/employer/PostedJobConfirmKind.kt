package com.mivatix.hulu.ui.employer

/**
 * Private, so these two confirm kinds are visible only inside this file.
 */
private enum class PostedJobConfirmKind { Offline, Delete }
