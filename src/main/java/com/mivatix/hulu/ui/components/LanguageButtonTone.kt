/*
 * Offers two tone choices for a language button: SoftOrange and OnBrand.
 */
package com.mivatix.hulu.ui.components

enum class LanguageButtonTone {
    SoftOrange,
    OnBrand
}
