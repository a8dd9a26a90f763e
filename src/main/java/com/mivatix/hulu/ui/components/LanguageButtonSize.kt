/*
 * Offers two size choices for a language button: Small and Medium.
 */
package com.mivatix.hulu.ui.components

enum class LanguageButtonSize {
    Small,
    Medium
}
