package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.core.jobs.JdInteractionCounts

/**
 * Holds the last loaded interaction counts in memory together with the user they belong to.
 */
internal object ProfileScreenMemory {
  var cachedUserId: String? = null
  /**
   * Reuse these counts only while cachedUserId matches the current user, and update both together.
   */
  var cachedInteractionCounts: JdInteractionCounts? = null
}
