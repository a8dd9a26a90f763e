/*
 * Turns a timestamp string into a short "time ago" label or a date. Relative phrases come from
 * CoreFallbacks for the chosen language. Blank input counts as just now, and input that isn't an
 * ISO offset date-time comes back cut to ten characters.
 */
package com.mivatix.hulu.core.jobs

import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbacks
import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun formatPublishedAtLabel(value: String?, language: AppLanguage = AppLanguage.CHINESE): String {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return localizedJustNow(language)

    val publishedAt = runCatching { OffsetDateTime.parse(raw) }.getOrElse { return raw.take(10) }
    // Now is taken in the timestamp's own offset, so the same-year check below compares calendar
    // years in that offset.
    val now = OffsetDateTime.now(publishedAt.offset)
    val duration = Duration.between(publishedAt, now)

    // Future timestamps are treated as just now.
    if (duration.isNegative) return localizedJustNow(language)

    val seconds = duration.seconds
    return when {
        seconds < 60 -> localizedJustNow(language)
        // Whole units round down: 3599 seconds gives 59 minutes, and 7199 seconds gives 1 hour.
        seconds < 60 * 60 -> localizedMinutesAgo(seconds / 60, language)
        seconds < 24 * 60 * 60 -> localizedHoursAgo(seconds / (60 * 60), language)
        // Labels older than a day show month-day within the current year, and the full date
        // otherwise.
        publishedAt.year == now.year -> {
            DateTimeFormatter.ofPattern("MM-dd", Locale.getDefault()).format(publishedAt)
        }
        else -> {
            DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.getDefault()).format(publishedAt)
        }
    }
}

private fun localizedJustNow(language: AppLanguage): String = CoreFallbacks.of(language).justNow

private fun localizedMinutesAgo(minutes: Long, language: AppLanguage): String =
    CoreFallbacks.of(language).minutesAgo(minutes)

private fun localizedHoursAgo(hours: Long, language: AppLanguage): String =
    CoreFallbacks.of(language).hoursAgo(hours)
