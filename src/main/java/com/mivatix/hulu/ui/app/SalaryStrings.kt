/*
 * Turns a free-form salary string into the chosen app language. A recognised negotiable word
 * becomes that language's word. An amount keeps its text, and its trailing per-month, per-day or
 * per-hour suffix, written in any of the three languages, is swapped for the target language's
 * suffix.
 */
package com.mivatix.hulu.ui.app

internal fun localizeSalary(salary: String, language: AppLanguage): String {
    val trimmed = salary.trim()
    if (trimmed.isEmpty()) return trimmed
    val tokens = when (language) {
        AppLanguage.ENGLISH -> SalaryLocalizationTokens("Negotiable", "/month", "/day", "/hour")
        AppLanguage.CHINESE -> SalaryLocalizationTokens("面议", "/月", "/天", "/时")
        AppLanguage.KHMER -> SalaryLocalizationTokens("អាចចរចាបាន", "/ខែ", "/ថ្ងៃ", "/ម៉ោង")
    }
    // The three negotiable words are matched in every target language, ignoring case.
    if (
        trimmed.equals("面议", ignoreCase = true) ||
        trimmed.equals("Negotiable", ignoreCase = true) ||
        trimmed.equals("អាចចរចាបាន", ignoreCase = true)
    ) {
        return tokens.negotiable
    }
    // Only a unit at the very end counts, and month is tested before day and hour.
    val unit = when {
        trimmed.contains(MONTH_PATTERN) -> SalaryUnit.MONTH
        trimmed.contains(DAY_PATTERN) -> SalaryUnit.DAY
        trimmed.contains(HOUR_PATTERN) -> SalaryUnit.HOUR
        else -> null
    }
    // "5000 / month" becomes "5000" here and then "5000/月" in Chinese.
    val numberPart = trimmed.replace(UNIT_SUFFIX_PATTERN, "").trim()
    // A string that is only a suffix, such as "/day", counts as negotiable.
    if (numberPart.isEmpty()) return tokens.negotiable
    // Text with no unit and no digit, such as "Competitive", is returned unchanged, while a bare
    // amount like "800" falls through and gets the monthly suffix.
    if (unit == null && numberPart.none { it.isDigit() }) return trimmed
    val suffix = when (unit ?: SalaryUnit.MONTH) {
        SalaryUnit.MONTH -> tokens.month
        SalaryUnit.DAY -> tokens.day
        SalaryUnit.HOUR -> tokens.hour
    }
    return "$numberPart$suffix"
}

/**
 * Each pattern allows spaces after the slash and before the end of the string.
 */
private val MONTH_PATTERN = Regex("/\\s*(月|month|monthly|ខែ)\\s*$", RegexOption.IGNORE_CASE)
private val DAY_PATTERN = Regex("/\\s*(天|day|daily|ថ្ងៃ)\\s*$", RegexOption.IGNORE_CASE)
private val HOUR_PATTERN = Regex("/\\s*(时|hour|hourly|ម៉ោង)\\s*$", RegexOption.IGNORE_CASE)
private val UNIT_SUFFIX_PATTERN = Regex(
    "/\\s*(月|天|时|month|monthly|day|daily|hour|hourly|ខែ|ថ្ងៃ|ម៉ោង)\\s*$",
    RegexOption.IGNORE_CASE,
)

/** The negotiable word and the per-month, per-day and per-hour suffixes of one language. */
private data class SalaryLocalizationTokens(
    val negotiable: String,
    val month: String,
    val day: String,
    val hour: String,
)
