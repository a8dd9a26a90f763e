/*
 * Supplies fixed language-picker texts for each AppLanguage: a flag emoji, the language's name
 * written in that language, and the picker title.
 */
package com.mivatix.hulu.ui.app

fun languageFlag(language: AppLanguage): String {
    return when (language) {
        AppLanguage.ENGLISH -> "🇬🇧"
        AppLanguage.CHINESE -> "🇨🇳"
        AppLanguage.KHMER -> "🇰🇭"
    }
}

fun languageLabel(language: AppLanguage): String {
    return when (language) {
        AppLanguage.ENGLISH -> "English"
        AppLanguage.CHINESE -> "中文"
        AppLanguage.KHMER -> "ខ្មែរ"
    }
}

fun languageModalTitle(language: AppLanguage): String {
    return when (language) {
        AppLanguage.ENGLISH -> "Language"
        AppLanguage.CHINESE -> "语言切换"
        AppLanguage.KHMER -> "ប្តូរភាសា"
    }
}
