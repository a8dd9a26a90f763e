/*
 * Four fixed job filter choices; declaration order sets each value's ordinal.
 */
package com.mivatix.hulu.ui.employer

enum class JobFilterChip { All, Recruiting, Reviewing, Closed }
