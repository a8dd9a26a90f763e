/*
 * Lists three app languages with code and display name; fromCode returns ENGLISH when no code
 * matches exactly.
 */
package com.mivatix.hulu.ui.app

enum class AppLanguage(val code: String, val displayName: String) {
    KHMER("km", "ខ្មែរ"),
    ENGLISH("en", "English"),
    CHINESE("zh", "中文");

    companion object {
        fun fromCode(code: String): AppLanguage {
            return entries.firstOrNull { it.code == code } ?: ENGLISH
        }
    }
}
